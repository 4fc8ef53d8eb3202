/*
 * Runs as a background thread that reads JSON reachability results from a configured topic and
 * pushes per-group statuses to the UI. run calls init first, which subscribes and seeds every
 * group as NOT_CALCULATED, then loops until shutDown sets the flag, and finally calls end to
 * disconnect.
 */
package de.mirator.reachability.ui.frame.resource;

import com.google.gson.Gson;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilityInformation;
import de.mirator.reachability.ui.frame.ReachabilityUI;
import de.mirator.reachability.util.ConnectionUtil;

import java.util.HashMap;
import java.util.Map;

public class ReachabilityUIUpdater extends Thread implements StopableObject {

	private ReachabilityUI ui = null;

	/**
	 * Set by shutDown and checked once per pass of the run loop.
	 */
	private boolean shutDown = false;
	private LPSubscriber infoTopic = null;
	/**
	 * Holds one status per group, seeded in init before any message arrives.
	 */
	private Map<ReachabilityGroup, ReachabilityStatus> internStatus = new HashMap<ReachabilityGroup, ReachabilityStatus>();

	public ReachabilityUIUpdater(final ReachabilityUI sourceUi) {
		this.ui = sourceUi;
	}

	@Override
	public final void shutDown() {
		shutDown = true;
	}

	@Override
	public final boolean isActive() {
		return !shutDown;
	}

	@Override
	public final void run() {

		init();

		while (isActive()) {

			final String msg = ConnectionUtil.getMessageOnTopic(infoTopic);

			// On null, nothing is parsed and the loop polls the topic again.
			if (msg != null) {
				final Gson gson = new Gson();
				final JsonReachabilityInformation info = gson.fromJson(msg,
						JsonReachabilityInformation.class);

				for (final Map.Entry<ReachabilityGroup, ReachabilityStatus> state : info.currentStatus
						.entrySet()) {
					// Only groups seeded in init are overwritten; groups missing from a message
					// keep their previous status.
					if (this.internStatus.containsKey(state.getKey())) {
						this.internStatus.put(state.getKey(), state.getValue());
					}
				}

				// Each refresh gets the same map instance.
				this.ui.refresh(this.internStatus);
			}

		}

		end();
	}

	public final void init() {
		final String topicName = MainConfig
				.get("REACHABILITY_AGENT_RESULT_TOPIC");
		infoTopic = ConnectionUtil.getSubscriber(topicName, this);

		for (final ReachabilityGroup group : ReachabilityGroup.values()) {
			this.internStatus.put(group, ReachabilityStatus.NOT_CALCULATED);
		}
	}

	public final void end() {
		if (this.infoTopic != null) {
			this.infoTopic.disconnect();
		}
	}

}
