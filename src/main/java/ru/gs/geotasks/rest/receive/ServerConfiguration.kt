/*
 * Persists a server configuration that Gson builds from JSON. save() writes the chat and automap
 * connection settings and a save timestamp to the server-config SharedPreferences, then replaces
 * every stored JMonitoringMode row with the received modes. The companion getters read the same
 * preference keys back, so they return only what the last save() stored. Before any save, they
 * fall back to "", -1 or 0.
 */
package ru.gs.geotasks.rest.receive

import com.crashlytics.android.Crashlytics
import com.google.gson.annotations.SerializedName
import com.orm.SugarRecord

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.tables.JMonitoringMode
import ru.gs.draralor.tracker.TrackerManager

class ServerConfiguration(
		@field:SerializedName("system") val mServerSystemData: ServerSystemData, @field:SerializedName("monitoringModes") val monitoringModes: Array<MonitoringMode>, @field:SerializedName("automapDaemonHost") val automapDaemonHost: String, @field:SerializedName("automapDaemonPort") val automapDaemonPort: Int) {
	
	class ServerSystemData(@field:SerializedName("xmppChatHost") val xmppChatHost: String, @field:SerializedName("xmppChatService") val xmppChatService: String, @field:SerializedName("xmppChatPort") val xmppChatPort: Int)
	
	
	fun save() {
		val sharedPreferences = MyApp.getServerConfigPrefs()
		/**
		 * apply() commits the preferences asynchronously. LAST_UPDATE_DATE is the local clock at
		 * save time, not a value sent by the server.
		 */
		sharedPreferences.edit().putString(ServerConfiguration.Companion.XMPP_CHAT_HOST_KEY, mServerSystemData.xmppChatHost).putString(ServerConfiguration.Companion.XMPP_CHAT_SERVICE_KEY, mServerSystemData.xmppChatService).putInt(ServerConfiguration.Companion.XMPP_CHAT_PORT_KEY, mServerSystemData.xmppChatPort).putString(ServerConfiguration.Companion.AUTOMAP_DAEMON_HOST, automapDaemonHost).putInt(ServerConfiguration.Companion.AUTOMAP_DAEMON_PORT, automapDaemonPort).putLong(ServerConfiguration.Companion.LAST_UPDATE_DATE, System.currentTimeMillis()).apply()
		/**
		 * The table is cleared before the emptiness check, so a null or empty mode list leaves no
		 * modes stored at all, and that case is only logged.
		 */
		SugarRecord.deleteAll(JMonitoringMode::class.java)
		// Gson may leave the array null despite the declared type
		if (monitoringModes != null && !monitoringModes.isEmpty()) {
			for (data in monitoringModes) {
				// The provider's type and mode are wrapped into a JProvider. Every other field is
				// passed positionally, so this argument order must track JMonitoringMode's
				// constructor parameters exactly.
				val mode = JMonitoringMode(data.id,
						data.title, data.description,
						JMonitoringMode.JProvider(data.provider.type, data.provider.mode),
						data.useActivityRecognition, data.useGeoFence,
						data.geoFenceRadius, data.usePlacesForSleep,
						data.locationSendingInterval, data.stillToSleepThreshold,
						data.inPlaceAreaForSleepThreshold, data.maxPlaceRadiusForGeoFence,
						data.maxAccuracyError, data.fastActTimeInt,
						data.fastActDistanceInt, data.walkingActTimeInt,
						data.walkingActDistanceInt, data.timeIntWithoutAr,
						data.distanceIntWithoutAr, data.hardLevel,
						data.isDefault)
				mode.save()
			}
		}
		else {
			// Sends a non-fatal report to Crashlytics and also queues a message in the tracker's
			// own log, so the empty case shows up in both places.
			Crashlytics.logException(Exception("No one monitoring mode is got from server"))
			TrackerManager.saveLogForSender("С сервера не пришло ни одного режима мониторинга!")
		}
	}
	
	companion object {
		@JvmStatic val XMPP_CHAT_HOST_KEY = "XMPP_CHAT_HOST_KEY"
		@JvmStatic val XMPP_CHAT_SERVICE_KEY = "XMPP_CHAT_SERVICE_KEY"
		@JvmStatic val XMPP_CHAT_PORT_KEY = "XMPP_CHAT_PORT_KEY"
		@JvmStatic val TIMER_SENDING_FREQUENCY_KEY = "TIMER_SENDING_FREQUENCY_KEY"
		@JvmStatic val ACTIVITY_FAST_DISTANCE = "ACTIVITY_FAST_DISTANCE"
		@JvmStatic val ACTIVITY_FAST_TIME = "ACTIVITY_FAST_TIME"
		@JvmStatic val ACTIVITY_WALKING_DISTANCE = "ACTIVITY_WALKING_DISTANCE"
		@JvmStatic val ACTIVITY_WALKING_TIME = "ACTIVITY_WALKING_TIME"
		@JvmStatic val AUTOMAP_DAEMON_HOST = "AUTOMAP_DAEMON_HOST"
		@JvmStatic val AUTOMAP_DAEMON_PORT = "AUTOMAP_DAEMON_PORT"
		@JvmStatic val LAST_UPDATE_DATE = "LAST_UPDATE_DATE"
		
		/**
		 * An empty string means no configuration has been saved yet.
		 */
		val automapDaemonHost: String
			get() = MyApp.getServerConfigPrefs().getString(ServerConfiguration.Companion.AUTOMAP_DAEMON_HOST, "")
		
		/**
		 * -1 marks a missing port, since no port has been saved.
		 */
		val automapDaemonPort: Int
			get() = MyApp.getServerConfigPrefs().getInt(ServerConfiguration.Companion.AUTOMAP_DAEMON_PORT, -1)
		
		val xmppChatHost: String
			get() = MyApp.getServerConfigPrefs().getString(ServerConfiguration.Companion.XMPP_CHAT_HOST_KEY, "")
		
		val xmppChatPort: Int
			get() = MyApp.getServerConfigPrefs().getInt(ServerConfiguration.Companion.XMPP_CHAT_PORT_KEY, -1)
		
		val xmppChatService: String
			get() = MyApp.getServerConfigPrefs().getString(ServerConfiguration.Companion.XMPP_CHAT_SERVICE_KEY, "")
		
		/**
		 * 0 means save() has never run on this install.
		 */
		val lastUpdateDate: Long
			get() = MyApp.getServerConfigPrefs().getLong(ServerConfiguration.Companion.LAST_UPDATE_DATE, 0)
	}
}
