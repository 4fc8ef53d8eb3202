/*
 * STAND-IN for the Reachability Agent of the Living Place, another program that
 * is not served. It is not the agent: it computes nothing. It starts an embedded
 * ActiveMQ broker at the configured address and answers the UI's topics plainly,
 * so that the front end can be run here:
 * - an instruction sets that group's status; the statuses of all groups are published;
 * - a configuration request is answered with that type's properties and descriptions;
 * - a configuration change is stored, so that the next request shows it;
 * - a control order is printed.
 */
package de.mirator.reachability.agent;

import com.google.gson.Gson;

import de.mirator.lifecycle.data.JsonConfigOrder;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilityInformation;
import de.mirator.reachability.json.JsonReachabilityInstruction;
import de.mirator.reachability.properties.DisplayType;
import de.mirator.reachability.properties.PropertyDescription;
import de.mirator.reachability.properties.json.JsonRAPropertiesChange;
import de.mirator.reachability.properties.json.JsonRAPropertiesRequest;
import de.mirator.reachability.properties.json.JsonRAPropertiesResult;
import de.mirator.reachability.util.ConnectionUtil;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.activemq.broker.BrokerService;

public class ReachabilityAgentStandIn {

	private final Gson gson = new Gson();
	private final Map<ReachabilityGroup, ReachabilityStatus> status = new EnumMap<>(ReachabilityGroup.class);
	private final Map<ConfigType, Map<String, String>> properties = new EnumMap<>(ConfigType.class);
	private final Map<ConfigType, Map<String, PropertyDescription>> descriptions = new EnumMap<>(ConfigType.class);
	private int serviceState = 1;

	private LPPublisher information;
	private LPPublisher configResult;

	ReachabilityAgentStandIn() {
		for (ReachabilityGroup group : ReachabilityGroup.values()) {
			status.put(group, ReachabilityStatus.NOT_CALCULATED);
		}

		property(ConfigType.SYSTEM, "system.loglevel", "INFO", new PropertyDescription("Log level", "Logging",
				DisplayType.ENUM, Map.of("DEBUG", "Everything", "INFO", "Information", "ERROR", "Errors only")));
		property(ConfigType.SYSTEM, "system.retries", "3", new PropertyDescription("Connection retries", "Connection",
				DisplayType.INT, Map.of("min", "0", "max", "10")));
		property(ConfigType.SYSTEM, "system.name", "Reachability Agent", new PropertyDescription("Agent name",
				"Common", DisplayType.TEXTFIELD, Map.of()));

		property(ConfigType.REASONER, "reasoner.mode", "RULES", new PropertyDescription("Reasoning", "Reasoner",
				DisplayType.ENUM, Map.of("RULES", "Rule based", "CALENDAR", "Calendar only")));
		property(ConfigType.REASONER, "reasoner.threshold", "50", new PropertyDescription("Threshold [%]", "Reasoner",
				DisplayType.INT, Map.of("min", "0", "max", "100")));
		property(ConfigType.REASONER, "reasoner.busytext", "I am busy, please call later.", new PropertyDescription(
				"Busy message", "Messages", DisplayType.TEXTFIELD, Map.of()));
	}

	private void property(ConfigType type, String key, String value, PropertyDescription description) {
		properties.computeIfAbsent(type, t -> new HashMap<>()).put(key, value);
		descriptions.computeIfAbsent(type, t -> new HashMap<>()).put(key, description);
	}

	private void serve() {
		information = ConnectionUtil.getPublisher(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"), this);
		configResult = ConnectionUtil.getPublisher(MainConfig.get("REACHABILITY_CONFIG_RESULT_TOPIC"), this);

		listen("REACHABILITY_AGENT_TOPIC", this::instruction);
		listen("REACHABILITY_CONFIG_REQUEST_TOPIC", this::request);
		listen("REACHABILITY_CONFIG_CHANGE_TOPIC", this::change);
		listen("LP_CONTROL_TOPIC", msg -> System.out.println("Control order: "
				+ gson.fromJson(msg, JsonConfigOrder.class).order));
	}

	private void listen(String topicSetting, Consumer<String> handler) {
		LPSubscriber subscriber = ConnectionUtil.getSubscriber(MainConfig.get(topicSetting), this);
		new Thread(() -> {
			while (true) {
				String msg = ConnectionUtil.getMessageOnTopic(subscriber);
				if (msg != null) {
					synchronized (this) {
						handler.accept(msg);
					}
				}
			}
		}, topicSetting).start();
	}

	private void instruction(String msg) {
		JsonReachabilityInstruction inst = gson.fromJson(msg, JsonReachabilityInstruction.class);
		System.out.println("Instruction: " + inst.Group + " -> " + inst.Status);
		status.put(inst.Group, inst.Status);

		JsonReachabilityInformation info = new JsonReachabilityInformation();
		info.currentStatus = status;
		ConnectionUtil.setMessageOnTopic(information, info);
	}

	private void request(String msg) {
		JsonRAPropertiesRequest req = gson.fromJson(msg, JsonRAPropertiesRequest.class);
		System.out.println("Configuration request: " + req.Type);

		JsonRAPropertiesResult res = new JsonRAPropertiesResult();
		res.RequestId = req.Id;
		res.Properties = properties.get(req.Type);
		res.PropertiesDescription = descriptions.get(req.Type);
		res.ServiceStateReference = "state-" + serviceState;
		ConnectionUtil.setMessageOnTopic(configResult, res);
	}

	private void change(String msg) {
		JsonRAPropertiesChange chg = gson.fromJson(msg, JsonRAPropertiesChange.class);
		System.out.println("Configuration change: " + chg.Type + " " + chg.Properties);
		properties.get(chg.Type).putAll(chg.Properties);
		serviceState++;
	}

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(MainConfig.get("BROKER_URL"));
		broker.start();

		new ReachabilityAgentStandIn().serve();
		System.out.println("Stand-in Reachability Agent serving at " + MainConfig.get("BROKER_URL"));
		broker.waitUntilStopped();
	}
}
