// Sustituto de firebase-messaging (ni FCM ni Google Play services estan aqui): solo lo que usa
// MainActivity, un token aleatorio por proceso, entregado en un Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val valor = UUID.randomUUID().toString()

    val token: Task<String> get() = Tasks.call(TaskExecutors.MAIN_THREAD) { valor }

    companion object {
        private val instancia = FirebaseMessaging()

        fun getInstance() = instancia
    }
}
