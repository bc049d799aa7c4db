/*
 * Callback through which ParticipantsComponent reports the person whose circle button was clicked.
 */
package quavatix.com.quavatix.viewhelpers

import quavatix.com.quavatix.models.Person

interface ParticipantsComponentDelegate {
    fun personSelected(person: Person)
}
