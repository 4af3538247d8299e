/*
 * Bridges ObdezoConsole calls across Zipline by pairing an outbound proxy with a table of inbound
 * functions. ziplineFunctions builds the table in a fixed order: log first, then close.
 * GeneratedOutboundService sends each call to callHandler by its position in that table. On the
 * receiving side, each ZiplineFunction casts the decoded argument list and invokes the real
 * service.
 */
@file:Suppress("EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package dev.obdezo.console

import app.cash.zipline.ZiplineFunction
import app.cash.zipline.ZiplineService
import app.cash.zipline.internal.bridge.OutboundCallHandler
import app.cash.zipline.internal.bridge.OutboundService
import app.cash.zipline.internal.bridge.ReturningZiplineFunction
import app.cash.zipline.internal.bridge.ZiplineServiceAdapter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

interface ObdezoConsole : ZiplineService {
  fun log(level: String, message: String)

  companion object {
    // The adapter is also a KSerializer of ObdezoConsole; its serializers and serialName come from
    // whoever constructs it.
    class Adapter(override val serializers: List<KSerializer<*>>, override val serialName: String) :
        ZiplineServiceAdapter<ObdezoConsole>(),
        KSerializer<ObdezoConsole> {
      override val simpleName: String = "ObdezoConsole"

      public override fun ziplineFunctions(serializersModule: SerializersModule): List<ZiplineFunction<ObdezoConsole>> {
        // One String serializer covers both log parameters, and the Unit serializer is the result
        // type of both functions.
        val stringSerializer = serializersModule.serializer(typeOf<String>()) as KSerializer<String>
        val unitSerializer = serializersModule.serializer(typeOf<Unit>()) as KSerializer<Unit>

        // The order of adds sets the indices, log at 0 and close at 1, which must match the
        // numbers passed to callHandler.call; reordering either side would route calls to the
        // wrong function.
        return buildList(2) {
          add(
            ZiplineFunction0(
              listOf<KSerializer<*>>(stringSerializer,stringSerializer),
              unitSerializer
            )
          )

          // close takes no arguments, so its argument serializer list is empty.
          add(
            ZiplineFunction1(
              listOf<KSerializer<*>>(),
              unitSerializer
            )
          )
        }
      }

      /**
       * Returns a proxy whose calls go through callHandler instead of a local ObdezoConsole.
       */
      public override fun outboundService(callHandler: OutboundCallHandler): ObdezoConsole =
          GeneratedOutboundService(callHandler)

      private class GeneratedOutboundService(
        override val callHandler: OutboundCallHandler,
      ) : ObdezoConsole, OutboundService {
        public override fun log(level: String, message: String) {
          callHandler.call(this, 0, level, message) as Unit
        }

        public override fun close() {
          callHandler.call(this, 1) as Unit
        }
      }

      private class ZiplineFunction0(
        argSerializers: List<KSerializer<*>>,
        resultSerializer: KSerializer<Unit>,
      ) : ReturningZiplineFunction<ObdezoConsole>(
          "nt00cM2P",
          "fun log(kotlin.String, kotlin.String): kotlin.Unit",
          argSerializers,
          resultSerializer,
        ) {
        public override fun call(service: ObdezoConsole, args: List<Any?>): Unit {
          // Arguments arrive in the order of the argument serializers, so index 0 is level and
          // index 1 is message.
          return service.log(args[0] as String, args[1] as String)
        }
      }

      private class ZiplineFunction1(
        argSerializers: List<KSerializer<*>>,
        resultSerializer: KSerializer<Unit>,
      ) : ReturningZiplineFunction<ObdezoConsole>(
          "moYx+T3e",
          "fun close(): kotlin.Unit",
          argSerializers,
          resultSerializer,
        ) {
        /**
         * close is declared by ZiplineService rather than ObdezoConsole itself.
         */
        public override fun call(service: ObdezoConsole, args: List<Any?>): Unit =
            service.close()
      }
    }
  }
}
