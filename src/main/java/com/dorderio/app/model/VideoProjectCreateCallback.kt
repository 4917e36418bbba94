/*
 * Turns a part result into a project result: any part yields the project, null yields null, and
 * the error passes through unchanged.
 */
package com.dorderio.app.model

class VideoProjectCreateCallback(
    val callback: (VideoProject?, Throwable?) -> Unit,
    val project: VideoProject
) : (VideoPart?, Throwable?) -> Unit {
    override fun invoke(result: VideoPart?, e: Throwable?) = callback(result?.run { project }, e)
}
