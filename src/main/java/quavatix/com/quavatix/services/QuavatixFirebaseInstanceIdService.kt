/*
 * Empty subclass of FirebaseMessagingService that inherits all of its behaviour unchanged.
 */
package quavatix.com.quavatix.services

import com.google.firebase.messaging.FirebaseMessagingService

class QuavatixFirebaseInstanceIdService : FirebaseMessagingService()
