// Stand-in for Google Play services, which isn't here: a Robolectric shadow of SmsRetriever.getClient
// whose client arms the retriever without binding to Play services. robolectric.properties sets it
// for every run; the SMS itself arrives as Play services' broadcast.
package stubs

import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SmsRetriever::class)
class ShadowSmsRetriever {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): SmsRetrieverClient = object : SmsRetrieverClient(context) {
            override fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)

            override fun startSmsUserConsent(senderAddress: String?): Task<Void> =
                Tasks.forException(UnsupportedOperationException("not used by the app"))
        }
    }
}
