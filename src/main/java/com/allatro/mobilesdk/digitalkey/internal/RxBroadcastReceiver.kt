package com.allatro.mobilesdk.digitalkey.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.subjects.ReplaySubject

/**
 * Broadcasts of one action as an Observable: the receiver is registered on subscription, before
 * the subscriber is told it is subscribed (so what it starts then cannot answer too early), and
 * unregistered on dispose; handler turns each intent into emissions.
 */
object RxBroadcastReceiver {
    fun <T> from(
        context: Context,
        action: String,
        handler: (emitter: ObservableEmitter<T>, intent: Intent) -> Unit
    ): Observable<T> {
        return Observable.defer {
            val received = ReplaySubject.create<Intent>()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = received.onNext(intent)
            }
            val filter = IntentFilter(action)
            // The vendor's service is another app, so its broadcasts must be let in
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            Observable.create<T> { emitter ->
                val intents = received.subscribe { if (!emitter.isDisposed) handler(emitter, it) }
                emitter.setCancellable {
                    intents.dispose()
                    context.unregisterReceiver(receiver)
                }
            }
        }
    }
}
