package dev.obdezo.console

import app.cash.zipline.Zipline
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** Runs [block] in a new Zipline on a single-thread dispatcher, then closes both. */
fun <T> withZipline(block: Zipline.() -> T): T {
  val executor = Executors.newSingleThreadExecutor()
  try {
    val dispatcher = executor.asCoroutineDispatcher()
    return runBlocking(dispatcher) { Zipline.create(dispatcher).use(block) }
  } finally {
    executor.shutdown()
  }
}

/** Has guest JavaScript call [function] of the host's service [service] through the bridge. */
fun Zipline.guestCall(service: String, function: String, args: List<String>): String =
    quickJs.evaluate(
      "app_cash_zipline_outboundChannel.call(JSON.stringify(" +
        "{service: '$service', function: '$function', args: ${JsonArray(args.map(::JsonPrimitive))}}))"
    ) as String

/** The host's part: binds a console, and guest code logs the level and message given through it. */
fun main(args: Array<String>) {
  withZipline {
    val adapter = ObdezoConsole.Companion.Adapter(listOf(), ObdezoConsole::class.qualifiedName!!)
    bind<ObdezoConsole>("console", DefaultObdezoConsole(), adapter)
    guestCall("console", "nt00cM2P", args.take(2))
  }
}
