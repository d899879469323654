// Stand-in for Firebase ML Kit (not served here): the error of a recognizer without its model.
package com.google.firebase.ml.common

class FirebaseMLException(message: String, cause: Throwable? = null) : Exception(message, cause)
