/*
 * Builds the car navigation template for a trip from the trip controller's current state,
 * rebuilding the message, routing info, travel estimate and action buttons on every onGetTemplate
 * call. Phone-led trips take their own branch (held, degraded or mirrored guidance) and return
 * early. Other trips branch on the trip phase. Both paths finish by appending the voice toggle.
 * Rebuilds are requested through invalidate from the map driver listener, which is registered on
 * create and removed on destroy, and back presses are routed to the trip controller by phone-led
 * state and phase.
 */
package com.velvenix.liveev.car.screens

import android.os.SystemClock

import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarGuidanceAction
import com.velvenix.liveev.car.CarGuidanceStrip
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.CarMapDriver
import com.velvenix.liveev.car.CarTripModels
import com.velvenix.liveev.car.CarTripPhase
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Guidance/recovery Navigation template whose contents follow the trip state;
 * everything trip-shaped is read fresh in onGetTemplate.
 */
class CarGuidanceScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    // When the screen was opened, for the first-template timing log line.
    private val openedAtMs: Long,
) : Screen(carContext) {
    /**
     * Set on the first onGetTemplate call, so the timing line is logged once per screen instance
     * however often the template is rebuilt.
     */
    private var loggedFirstTemplate = false
    /**
     * Starts null, so the first report strip line always differs and is logged.
     */
    private var lastReportStrip: String? = null

    // Strip lines are logged again only when they change.
    private var lastVoiceStrip: String? = null

    /**
     * An empty onClick gives a button that does nothing when tapped; the progress labels
     * (starting, ending) rely on this.
     */
    private fun textAction(title: String, onClick: () -> Unit): Action =
        Action.Builder()
            .setTitle(title)
            .setOnClickListener { onClick() }
            .build()

    // Map driver changes that affect the template trigger a rebuild.
    private val driverListener = object : CarMapDriver.Listener {
        // The callback arguments are ignored: invalidate only asks the host for a new template,
        // and onGetTemplate re-reads the driver and trip state itself.
        override fun onFollowChanged(following: Boolean) = invalidate()
        override fun onGuidanceFollowChanged(following: Boolean) = invalidate()
        override fun onArrivedPresentationChanged(arrived: Boolean) = invalidate()
    }

    init {
        // Registered with this screen as lifecycle owner, so it handles back only while the screen
        // is started and is removed when the screen is destroyed; while enabled, the host's
        // default back handling never runs for this screen.
        carContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A phone-led trip always goes to back() whatever the phase, so this check must
                // come before the phase switch.
                if (session.trip.phoneLed) {
                    session.trip.back()
                    return
                }
                // In every other phase the press is consumed and only logged, so back does not
                // leave the screen while a trip is starting, kept or ending.
                when (session.trip.state.phase) {
                    CarTripPhase.GUIDANCE -> session.trip.back()
                    CarTripPhase.PREVIEW_FAILED, CarTripPhase.BROWSE -> session.trip.notNow()
                    else -> CarLog.i("[aa] guidance back ignored phase=${session.trip.state.phase}")
                }
            }
        })
        // The driver listener lives from create to destroy; each resume re-publishes
        // the presentation to the trip controller.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // Pairs with onDestroy below, so the driver never keeps a reference to a destroyed
                // screen.
                session.driver.addListener(driverListener)
            }
            override fun onResume(owner: LifecycleOwner) =
                session.trip.onPresentationChanged()
            override fun onDestroy(owner: LifecycleOwner) =
                session.driver.removeListener(driverListener)
        })
    }

    /**
     * The state is read once into s for phase decisions, but the click lambdas query trip again at
     * tap time. The phone-led branch returns its own template, so the phase switch below only sees
     * trips that are not phone-led.
     */
    override fun onGetTemplate(): Template {
        val strings = session.strings
        val trip = session.trip
        val s = trip.state
        // The timing value is elapsedRealtime minus openedAtMs, which only means something if
        // openedAtMs came from the same clock; for example, opened at 1000 and first built at 1350
        // logs firstTemplateMs=350.
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            CarLog.i("[aa] dr1 action=go firstTemplateMs=${SystemClock.elapsedRealtime() - openedAtMs} phase=${s.phase}")
        }
        val nav = NavigationTemplate.Builder()
        // Rebuilt on every call, so the recenter button appears or disappears as driver.exploring
        // changes between builds.
        nav.setMapActionStrip(CarMapActions.strip(carContext, session))
        nav.setPanModeListener(CarMapActions.panListener(session))
        val actions = ActionStrip.Builder()

        if (trip.phoneLed) {
            // Phone-led trip: the surface mirrors the phone's guidance state.
            if (trip.phoneHeld) {
                // listOfNotNull drops a null destination label: a label "Home" gives two lines,
                // "Home" and then the resume prompt, while no label gives just the prompt.
                nav.setNavigationInfo(
                    MessageInfo.Builder(strings.text(R.string.car_aa_route_kept))
                        .setText(
                            listOfNotNull(
                                trip.phoneDestinationLabel,
                                strings.text(R.string.car_serviceResumeOrEndTrip)
                            ).joinToString("\n")
                        )
                        .build()
                )
                actions.addAction(textAction(strings.text(R.string.car_commonResume)) { trip.resumePhoneTrip() })
                actions.addAction(textAction(strings.text(R.string.car_commonEndTrip)) { trip.endByDriver() })
            } else if (trip.phoneDegraded) {
                // The title switches to the failure text once the phone takeover has failed; in
                // either case End trip is the only action besides voice.
                nav.setNavigationInfo(
                    MessageInfo.Builder(
                        strings.text(
                            if (trip.phoneTakeoverFailed) R.string.car_serviceRecoveryFailed
                            else R.string.car_serviceReconnectingToTrip
                        )
                    ).build()
                )
                actions.addAction(textAction(strings.text(R.string.car_commonEndTrip)) { trip.endByDriver() })
            } else {
                nav.setNavigationInfo(
                    CarTripModels.routingInfo(trip.phoneGuidance, trip.phoneGuidance == null, session.maneuverIcons)
                )
                // When the estimate helper returns null, no destination estimate is set and the
                // template shows none.
                CarTripModels.travelEstimate(trip.phoneEstimate, true)?.let {
                    nav.setDestinationTravelEstimate(it)
                }
                actions.addAction(textAction(strings.text(R.string.car_commonExit)) { trip.exit() })
                // Report appears only in the mirrored guidance case, not while the phone trip is
                // held or degraded.
                addReportAction(actions)
            }
            // Phone-led trips pass no stop id, so the voice decision never depends on a held stop
            // here.
            addVoiceAction(actions, phoneLed = true, phoneHeld = trip.phoneHeld, s.phase, null)
            return nav.setActionStrip(actions.build()).build()
        }

        when (s.phase) {
            CarTripPhase.GUIDANCE -> {
                nav.setNavigationInfo(
                    CarTripModels.routingInfo(
                        trip.guidance, trip.cardPaused || trip.guidance == null, session.maneuverIcons
                    )
                )
                CarTripModels.travelEstimate(trip.estimate, true)
                    ?.let { nav.setDestinationTravelEstimate(it) }

                // The held stop id is captured when the template is built, but the trip id is read
                // when Continue is tapped; if either is null, the tap does nothing.
                val heldStopId = trip.heldStopId
                // CarGuidanceStrip decides which buttons appear and in what order, from the held
                // stop and whether a continue is already in flight.
                CarGuidanceStrip.guiding(heldStopId, trip.continueInFlight).forEach { action ->
                    when (action) {
                        CarGuidanceAction.CONTINUE -> actions.addAction(
                            textAction(strings.text(R.string.car_stopContinue)) {
                                val tripId = trip.state.tripId
                                if (tripId != null && heldStopId != null) {
                                    trip.continuePastStop(tripId, heldStopId)
                                }
                            }
                        )
                        CarGuidanceAction.END_TRIP -> actions.addAction(
                            textAction(strings.text(R.string.car_commonEndTrip)) { trip.endByDriver() }
                        )
                        CarGuidanceAction.EXIT -> actions.addAction(
                            textAction(strings.text(R.string.car_commonExit)) { trip.exit() }
                        )
                    }
                }
                addReportAction(actions)
            }

            CarTripPhase.ROUTE_KEPT -> {
                // As in the phone-held case, a null destination label is dropped, leaving only the
                // resume prompt.
                val detail = listOfNotNull(
                    trip.destinationLabel,
                    strings.text(R.string.car_serviceResumeOrEndTrip)
                ).joinToString("\n")
                nav.setNavigationInfo(
                    MessageInfo.Builder(strings.text(R.string.car_aa_route_kept))
                        .setText(detail)
                        .build()
                )
                // While a resume is pending the button only shows progress.
                val resume = if (s.resumePending) {
                    textAction(strings.text(R.string.car_routeStarting)) { }
                } else {
                    textAction(strings.text(R.string.car_commonResume)) { trip.resume() }
                }
                actions.addAction(resume)
                actions.addAction(textAction(strings.text(R.string.car_commonEndTrip)) { trip.endByDriver() })
            }

            CarTripPhase.ENDING -> {
                // The title stays on the ending text. Only the button changes, from a working End
                // trip to a no-op label once the start was cancelled.
                nav.setNavigationInfo(MessageInfo.Builder(strings.text(R.string.car_commonEnding)).build())
                // After a cancelled start the button only shows progress.
                if (!s.startCancelled) {
                    actions.addAction(textAction(strings.text(R.string.car_commonEndTrip)) { trip.endByDriver() })
                } else {
                    actions.addAction(
                        textAction(strings.text(R.string.car_commonEnding)) { }
                    )
                }
            }

            CarTripPhase.PREVIEW_FAILED -> {
                nav.setNavigationInfo(MessageInfo.Builder(strings.text(R.string.car_routeStartFailed)).build())
                // Exit here calls notNow, the same as a back press in this phase.
                actions.addAction(textAction(strings.text(R.string.car_commonExit)) { trip.notNow() })
            }

            else -> {
                // Routing info is built with no guidance for the remaining phases. Only STARTING
                // offers Cancel; any other phase that reaches here gets a no-op starting label.
                nav.setNavigationInfo(CarTripModels.routingInfo(null, true, session.maneuverIcons))
                if (s.phase == CarTripPhase.STARTING) {
                    actions.addAction(textAction(strings.text(R.string.car_commonCancel)) { trip.cancelStart() })
                } else {
                    actions.addAction(
                        textAction(strings.text(R.string.car_routeStarting)) { }
                    )
                }
            }
        }

        // The held stop id goes into the voice decision, so a held stop can change whether the
        // toggle is shown.
        addVoiceAction(actions, phoneLed = false, phoneHeld = false, s.phase, trip.heldStopId)
        return nav.setActionStrip(actions.build()).build()
    }

    /** Adds the Report action when the report menu is available, logging the strip line on change. */
    private fun addReportAction(actions: ActionStrip.Builder) {
        // The report action is offered only while the session has a report menu; the logged line
        // reads, for example, "report=1 phoneLed=0".
        val offered = session.carReportMenu != null
        val line = "report=${if (offered) 1 else 0} phoneLed=${if (session.trip.phoneLed) 1 else 0}"
        if (line != lastReportStrip) {
            lastReportStrip = line
            CarLog.i("[aa] guidance strip $line")
        }
        if (offered) actions.addAction(CarMapActions.reportAction(carContext, session))
    }

    /** Adds the voice mute toggle when offered, logging the strip line on change. */
    private fun addVoiceAction(
        actions: ActionStrip.Builder,
        phoneLed: Boolean,
        phoneHeld: Boolean,
        phase: CarTripPhase,
        stopId: String?,
    ) {
        // CarGuidanceStrip decides whether the toggle is shown from phone-led state, held state,
        // phase and stop id.
        val offered = CarGuidanceStrip.voiceOffered(phoneLed, phoneHeld, phase, stopId)
        val muted = session.voiceGate.muted
        // The line includes the mute state, so muting logs a new strip line on the next rebuild
        // even if visibility stays the same.
        val line = "voice=${if (offered) 1 else 0} muted=${if (muted) 1 else 0} phoneLed=${if (phoneLed) 1 else 0} phase=$phase"
        if (line != lastVoiceStrip) {
            lastVoiceStrip = line
            CarLog.i("[aa] guidance strip $line")
        }
        if (!offered) return
        // The icon shows the mute state as it was when the template was built.
        actions.addAction(CarMapActions.iconAction(carContext, if (muted) R.drawable.car_ic_voice_off else R.drawable.car_ic_voice_on) {
            // Re-read the gate at tap time so the toggle flips the current state.
            val next = !session.voiceGate.muted
            CarLog.i("[aa] guidance voice tap muted=${if (next) 1 else 0} phoneLed=${if (session.trip.phoneLed) 1 else 0} phase=${session.trip.state.phase}")
            session.voiceGate.muted = next
        })
    }
}
