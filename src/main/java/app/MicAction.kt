/*
 * Names the screens applyMicStatus records, plus the two microphone switch commands.
 */
package app

/**
 * What applyMicStatus is asked to do: ON and OFF switch the microphone; every other value is a
 * screen of the page, recorded in MainActivity.currentScreenState.
 */
enum class MicAction {
    LOGIN, MAIN, HOME, MEDICATION, SCHEDULE, HELP, MUSIC, ON, OFF
}
