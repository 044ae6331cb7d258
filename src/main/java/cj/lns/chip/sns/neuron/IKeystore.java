/*
 * Reloads from a neuron, reports whether a handshake is demanded, and builds tokens from password
 * and serial.
 */
package cj.lns.chip.sns.neuron;

public interface IKeystore {

	void reload(INeuron neuron);

	void getCa();

	boolean demandHandshake();

	void checkSecurity(String identification);

	String genToken(String password, String serial);

}
