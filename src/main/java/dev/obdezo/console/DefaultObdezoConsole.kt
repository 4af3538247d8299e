package dev.obdezo.console

/** Default [ObdezoConsole] implementation that writes logs to stdout. */
open class DefaultObdezoConsole(private val tag: String = "Obdezo") : ObdezoConsole {
  override fun log(level: String, message: String) {
    // With the default tag, level "warn" and message "disk full" produce "[Obdezo/warn] disk
    // full".
    output("[$tag/$level] $message")
  }

  /** Override this to forward lines to a different sink (e.g. Android Log, file). */
  protected open fun output(line: String) {
    println(line)
  }
}
