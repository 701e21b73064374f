package com.velvenix.liveev.car

import android.content.Context

import com.velvenix.liveev.RecentDestinationCoordinator

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Adapter over the phone's `recent_destinations` source: it registers the source
 * channel and decodes the rows it reads.
 */
class CarPhoneRecents(
    private val context: Context,
    private val reader: (Context) -> List<Map<String, Any>> =
        { c -> RecentDestinationCoordinator.readDestinations(c) },
    private val registrar: (Context, BinaryMessenger) -> Unit =
        { c, m -> RecentDestinationCoordinator.register(c, m) },
) : CarEngineEndpoint {

    override val endpointName: String
        get() = CHANNEL

    private var messenger: BinaryMessenger? = null

    /**
     * Decode at most six valid rows; a failed read yields an empty list.
     */
    fun read(): List<CarRecent> = try {
        // Rows that decode to null are dropped before the cap, so up to six valid rows return even
        // when earlier rows fail.
        reader(context).mapNotNull(CarRecentsModel::decodeRow).take(CarRecentsModel.LIMIT)
    } catch (throwable: RuntimeException) {
        CarLog.w("[aa] recents read failed ${throwable.javaClass.simpleName}")
        emptyList()
    }

    override fun register(messenger: BinaryMessenger) {
        registrar(context, messenger)
        this.messenger = messenger
    }

    override fun unregister(messenger: BinaryMessenger) {
        // Identity check: a messenger other than the last one registered is ignored.
        if (this.messenger !== messenger) {
            return
        }
        // A new MethodChannel on the same messenger and name is enough to detach the handler
        // registered for CHANNEL.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(null)
        this.messenger = null
    }

    companion object {
        const val CHANNEL = "liveev/recent_destinations"
    }
}
