package quavatix.com.quavatix.home

/**
 * Told by HomeActivity once an assignment picked in its bottom sheet has been created.
 */
interface AssignmentDispatchDelegate {
    fun assignmentDispatched()
}
