package com.selletra.video.extension

/** Hands the user's acceptance of the agreement on to the SDK start-up that waits for it. */
object AgreementTracker {
    /**
     * Call this only once the user has accepted the agreement.
     */
    fun onAgreed() {
        UmHelper.instance.onAgreementAccepted()
    }
}
