/*
 * Waits for every job in jobs to finish, then asks viewModel to refresh.
 */
package com.dorderio.app.fragments

import com.dorderio.app.viewmodel.qrcode.QrViewActions

internal suspend fun QrCode.awaitJobs() {
    for (job in jobs.values)
        job.join()

    viewModel.send(QrViewActions.Refresh)
}
