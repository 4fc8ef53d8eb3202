package de.mirator.reachability.tools.feeder;

/**
 * Is told when a {@link SensorDataFeeder} starts and when it has ended.
 */
public interface SensorDataFeederNotifiable {

	void registerSimulationFeeder(SensorDataFeeder feeder);

	void unregisterSimulationFeeder(SensorDataFeeder feeder);
}
