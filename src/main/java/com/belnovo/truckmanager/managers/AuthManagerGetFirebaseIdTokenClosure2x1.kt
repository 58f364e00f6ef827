package com.belnovo.truckmanager.managers

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CancellableContinuation

internal class AuthManagerGetFirebaseIdTokenClosure2x1<TResult>(
   val auth: FirebaseAuth,
   val cont: CancellableContinuation<String?>
) : OnCompleteListener<TResult> {

   /**
    * Every branch resumes the continuation exactly once, with null standing for any failure.
    */
   override fun onComplete(task: Task<TResult>) {
      if (task.isSuccessful) {
         try {
            // The token task is awaited, so a task still pending at this point resumes once it
            // completes.
            var tcs = auth.currentUser!!.getIdToken(false)
            tcs.addOnCompleteListener {
               if (tcs.isSuccessful) {
                  val idToken = tcs.result?.token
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
