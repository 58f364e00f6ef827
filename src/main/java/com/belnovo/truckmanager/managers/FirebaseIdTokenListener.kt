/*
 * Bridges a Firebase sign-in task to a coroutine: on success it asks the signed-in user for an ID
 * token and resumes the continuation with that token, or with null if sign-in, starting the token
 * request, or the request itself fails.
 */
package com.belnovo.truckmanager.managers

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CancellableContinuation

internal class FirebaseIdTokenListener(
   val auth: FirebaseAuth,
   val cont: CancellableContinuation<String?>
) : OnCompleteListener<AuthResult> {

   override fun onComplete(task: Task<AuthResult>) {
      if (task.isSuccessful) {
         try {
            // The token task is awaited, so a task still pending at this point resumes once it
            // completes.
            val tokenTask = auth.currentUser!!.getIdToken(false)
            tokenTask.addOnCompleteListener {
               if (tokenTask.isSuccessful) {
                  val idToken = tokenTask.result?.token
                  cont.resume(idToken) {}
               } else {
                  cont.resume(null) {}
               }
            }
         } catch (e: Exception) {
            cont.resume(null) {}
         }
      } else {
         cont.resume(null) {}
      }
   }
}
