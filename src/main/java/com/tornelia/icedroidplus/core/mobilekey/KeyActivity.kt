/*
 * Hosts the key screen for one reservation. On first creation it puts a BleWrapperFragment into
 * the container, and the Up arrow closes it. Callers build its intent with intent(), which carries
 * the reservation id under EXTRA_RESERVATION_ID.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleWrapperFragment

/**
 * The key screen of one reservation (EXTRA_RESERVATION_ID): Bluetooth and location readiness,
 * then the lock opening.
 */
class KeyActivity : BaseKeyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_key)
        // This runs only on first creation. After a recreation the fragment manager brings the
        // fragment back itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, BleWrapperFragment(), BleWrapperFragment.TAG)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_RESERVATION_ID = "reservation_id"

        fun intent(context: Context, reservationId: String): Intent =
            Intent(context, KeyActivity::class.java).putExtra(EXTRA_RESERVATION_ID, reservationId)
    }
}
