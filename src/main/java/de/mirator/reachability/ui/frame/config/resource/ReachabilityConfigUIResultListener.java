/*
 * Listens on a background thread for the answer to one configuration request and hands it to the
 * config UI. run first subscribes to the result topic named in MainConfig. It then polls that
 * topic until shut down or until more than 3000 ms have passed since construction, parsing each
 * message as JSON. The first result whose RequestId matches is passed to the UI with its
 * descriptions grouped by display group. If none arrives, the UI is refreshed with empty data
 * instead, and the subscriber is disconnected at the end.
 */
package de.mirator.reachability.ui.frame.config.resource;

import com.google.gson.Gson;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.properties.PropertyDescription;
import de.mirator.reachability.properties.json.JsonRAPropertiesResult;
import de.mirator.reachability.ui.frame.config.ReachabilityConfigUI;
import de.mirator.reachability.util.ConnectionUtil;

import java.util.HashMap;
import java.util.Map;

public class ReachabilityConfigUIResultListener extends Thread
		implements StopableObject {

	/* Interval in ms to wait for an answer */
	private static final long MAX_WAITING = 3000;

	private ReachabilityConfigUI internalUI = null;
	private String internalRequestId = null;

	// Set once a matching result has been passed to the UI
	private boolean jobDone = false;

	private boolean shutDown = false;
	private LPSubscriber resultTopic = null;

	private long startingTime;

	public ReachabilityConfigUIResultListener(final ReachabilityConfigUI ui,
			final String requestId) {
		this.internalUI = ui;
		this.internalRequestId = requestId;
		// The clock starts at construction, not in run, so any delay before start() counts against
		// the 3000 ms limit.
		this.startingTime = System.currentTimeMillis();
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

		// A null message simply repeats the poll; the loop ends on a match, an external shutDown,
		// or the timeout.
		while (this.isActive() && !timeout()) {

			final String msg = ConnectionUtil.getMessageOnTopic(resultTopic);

			if (msg != null) {
				final Gson gson = new Gson();
				final JsonRAPropertiesResult res = gson.fromJson(msg,
						JsonRAPropertiesResult.class);

				// Results for other request ids share the topic and are skipped.
				if (res.RequestId.equals(this.internalRequestId)) {

					internalUI.refresh(res.Properties,
							fetchPropertiesDescription(res.PropertiesDescription),
							res.ServiceStateReference,
							this);
					this.jobDone = true;
					// Stops the loop after the first match, so later duplicates are never applied.
					this.shutDown();

				}
			}
		}

		// jobDone tells a timeout or external shutDown apart from a successful answer, so the UI
		// is refreshed exactly once either way.
		if (!this.jobDone) {
			// Refresh UI, but without any information, because there was no
			// answer
			internalUI.refresh(new HashMap<>(),
					null, null, this);
		}

		end();

	}

	public final void init() {

		final String resultTopicName = MainConfig
				.get("REACHABILITY_CONFIG_RESULT_TOPIC");
		resultTopic = ConnectionUtil.getSubscriber(resultTopicName,
				this);

	}

	/**
	 * Buckets descriptions by display group, using "Common" when the description or its group is
	 * null; e.g. {a: group "Net", b: null} gives {"Net": {a}, "Common": {b: null}}.
	 */
	private Map<String, Map<String, PropertyDescription>> fetchPropertiesDescription(
			final Map<String, PropertyDescription> props) {

		final Map<String, Map<String, PropertyDescription>> result = new HashMap<String, Map<String, PropertyDescription>>();

		for (final Map.Entry<String, PropertyDescription> entry : props.entrySet()) {

			String group = "Common";

			if (entry.getValue() != null) {
				if (entry.getValue().getDisplayGroup() != null) {
					group = entry.getValue().getDisplayGroup();
				}
			}

			if (!result.containsKey(group)) {
				result.put(group, new HashMap<String, PropertyDescription>());
			}

			result.get(group).put(entry.getKey(), entry.getValue());

		}

		return result;

	}

	public final void end() {

		if (this.resultTopic != null) {
			this.resultTopic.disconnect();
		}

	}

	public final boolean timeout() {

		final long timediff = System.currentTimeMillis() - startingTime;

		// The comparison is strict, so at exactly 3000 ms elapsed this still reports no timeout.
		if (timediff > MAX_WAITING) {
			return true;
		}

		return false;

	}

}
