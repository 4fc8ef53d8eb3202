/*
 * Keeps a reachability UI up to date from agent results on a background thread. init subscribes to
 * the agent result topic and seeds a status for every ReachabilityGroup as NOT_CALCULATED. Each
 * message is parsed as JSON, and its statuses overwrite only groups already in the map. The whole
 * map is then passed to the UI. The loop runs until shutDown, then end disconnects the subscriber.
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

public class ColoredUIUpdater extends Thread implements StopableObject {

	private ReachabilityUI ui = null;

	private boolean shutDown = false;
	private LPSubscriber infoTopic = null;
	/**
	 * The key set is fixed by init to the enum's groups; later messages only change the values.
	 */
	private Map<ReachabilityGroup, ReachabilityStatus> internalStatus = new HashMap<ReachabilityGroup, ReachabilityStatus>();

	public ColoredUIUpdater(final ReachabilityUI sourceUI) {
		this.ui = sourceUI;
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

			if (msg != null) {
				final Gson gson = new Gson();
				final JsonReachabilityInformation info = gson.fromJson(msg,
						JsonReachabilityInformation.class);

				for (final Map.Entry<ReachabilityGroup, ReachabilityStatus> state : info.currentStatus
						.entrySet()) {
					// Keys not seeded by init are dropped, so the map never grows beyond the known
					// groups.
					if (this.internalStatus.containsKey(state.getKey())) {
						this.internalStatus.put(state.getKey(), state.getValue());
					}
				}

				// The same map instance is passed on every refresh, so the UI holds a map this
				// thread keeps changing.
				this.ui.refresh(this.internalStatus);
			}

		}

		end();

	}

	public final void init() {
		final String infoTopicName = MainConfig
				.get("REACHABILITY_AGENT_RESULT_TOPIC");
		infoTopic = ConnectionUtil.getSubscriber(infoTopicName, this);

		// Seeding must happen before the loop, since updates never add keys.
		for (final ReachabilityGroup group : ReachabilityGroup.values()) {
			this.internalStatus.put(group, ReachabilityStatus.NOT_CALCULATED);
		}

	}

	public final void end() {
		if (this.infoTopic != null) {
			this.infoTopic.disconnect();
		}
	}

}
