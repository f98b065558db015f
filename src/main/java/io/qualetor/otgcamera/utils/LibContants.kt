/*
 * Holds shared constants: a package name, a broadcast action string, seven layout codes numbered
 * 10 to 16, and a media folder name.
 */
package io.qualetor.otgcamera.utils

object LibContants {
    const val Package_Name = "io.qualetor.app.smartcamera"
    const val Broadcast_Action = "io.qualetor.otgcamera"


    const val Layout_Default = 10
    const val Layout_Gallery = 11
    const val Layout_Photo = 12
    const val Layout_Record = 13
    const val Layout_Start_Record = 14
    const val Layout_Stop_Record = 15
    const val Layout_Hide = 16


    const val Media_Path = "OTGCamera"
}
