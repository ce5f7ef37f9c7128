/* Part of the stand-in for the vendor's printer SDK (see PrinterSdk.kt): the constants the app uses. */
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER, RIGHT }

enum class Command { INIT, CLEAR }

enum class DividingLine { EMPTY, SOLID }

enum class HumanReadable { POS_TWO }
