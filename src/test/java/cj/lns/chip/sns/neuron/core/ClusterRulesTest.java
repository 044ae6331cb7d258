/*
 * Tests the cluster container and Cluster in-process. Clusters are indexed by their accept value
 * under the net name or protocol that their match names. They are saved to conf/clusters.json and
 * read back by a fresh neuron on the same home. Destinations move between a valid set and an
 * invalid set. Each container comes from assembled, which loads the neuron the way the launcher
 * does.
 */
package cj.lns.chip.sns.neuron.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.NeuronProcess;
import cj.studio.ecm.Assembly;
import cj.studio.ecm.EcmException;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ClusterRulesTest {

	/** The neuron as the launcher assembles it, loaded on home. */
	static Neuron assembled(File home) throws Exception {
		// The assembly is the folder or jar holding the compiled Neuron class, found from its code
		// source. start creates its services before part can return the neuron.
		Assembly main = (Assembly) Assembly
				.loadAssembly(new File(Neuron.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		main.start();
		Neuron n = (Neuron) main.part("neuron");
		n.setHomeDir(home.getPath());
		n.setMain(main);
		// load reads the saved config from the home set just above, so the home and main must be
		// set first.
		n.load();
		return n;
	}

	/**
	 * Every destination gets protocol rio-tcp and each cluster the cjhash algorithm. An empty
	 * dests list leaves the cluster with no destinations.
	 */
	static Cluster cluster(String name, String match, String accept, String... dests) {
		Cluster c = new Cluster();
		c.setName(name);
		c.setMatch(match);
		c.setAccept(accept);
		c.setAlgorithm("cjhash");
		for (String d : dests) {
			Destination dest = new Destination();
			dest.setName(d);
			dest.setProtocol("rio-tcp");
			c.addDestination(dest);
		}
		return c;
	}

	@Test
	public void clustersAreIndexedByAcceptAndDuplicatesRefused() throws Exception {
		IClusterContainer cc = assembled(NeuronProcess.newHome()).getClusterContainer();
		cc.add(cluster("c1", "netName", "web"));
		cc.add(cluster("c2", "protocol", "rio-tcp"));
		// A null match defaults to url, as checked below, so c3 is not indexed and its accept web
		// does not clash with c1.
		cc.add(cluster("c3", null, "web"));
		assertEquals("c1", cc.getClusterByNetName("web").getName());
		assertEquals("c2", cc.getClusterByProtocol("rio-tcp").getName());
		assertEquals("url", cc.getCluster("c3").getMatch());
		// An accept is indexed only under the kind its match names: web is in the net-name index,
		// not the protocol one.
		assertFalse(cc.containsClusterByProtocol("web"));
		try {
			// A second cluster accepting web by net name is refused with EcmException and is not
			// added.
			cc.add(cluster("c4", "netName", "web"));
			fail();
		} catch (EcmException e) {
			assertFalse(cc.contains("c4"));
		}
		ICluster c1 = cc.getCluster("c1");
		ICluster old = c1.copy();
		c1.setAccept("site");
		// update is given the old copy so that the old accept web can be unindexed and the new
		// accept site indexed.
		cc.update(old, c1);
		assertTrue(cc.containsClusterByNetName("site"));
		assertFalse(cc.containsClusterByNetName("web"));
		ICluster fresh = c1.copy();
		fresh.setAlgorithm("keep.cjtoken");
		cc.update(c1, fresh);
		// update keeps the very object passed as the new cluster, not a copy of it.
		assertSame(fresh, cc.getCluster("c1"));
		cc.remove("c2");
		assertFalse(cc.containsClusterByProtocol("rio-tcp"));
		// Removing c2 frees rio-tcp, so c5 can take it without the duplicate error.
		cc.add(cluster("c5", "protocol", "rio-tcp"));
	}

	@Test
	public void configIsSavedAndReadBack() throws Exception {
		File home = NeuronProcess.newHome();
		IClusterContainer cc = assembled(home).getClusterContainer();
		cc.add(cluster("c1", "netName", "web", "d1", "d2"));
		// Marking d2 invalid is saved too: the reloaded c1 has one valid and one invalid
		// destination.
		cc.invalidDestination("c1", "d2");
		cc.add(cluster("c2", "netName", "other"));
		ICluster back = assembled(home).getClusterContainer().getCluster("c1");
		assertEquals("web", back.getAccept());
		assertEquals(1, back.getValidDestinationCount());
		assertEquals("d2", back.getInvalidDestinations().iterator().next().getName());
		// a saved duplicate accept is only logged at load: the cluster stays, unindexed
		try (FileWriter w = new FileWriter(new File(home, "conf/clusters.json"))) {
			// A hand-written file in which clusters a and b both accept web by net name.
			w.write("{\"a\":{\"name\":\"a\",\"match\":\"netName\",\"accept\":\"web\"},\"b\":{\"name\":\"b\",\"match\":\"netName\",\"accept\":\"web\"}}");
		}
		IClusterContainer loaded = assembled(home).getClusterContainer();
		assertEquals(2, loaded.getClustes().size());
		assertTrue(loaded.containsClusterByNetName("web"));
	}

	@Test
	public void destinationsMoveBetweenValidAndInvalid() {
		Cluster c = cluster("c1", "netName", "web", "d1", "d2");
		c.invalidDestination("d1", "connect refused");
		assertEquals("connect refused", c.getInvalidDestinations().iterator().next().getCause());
		assertFalse(c.containsDestination("d1"));
		// An unknown name is ignored: the assertions below leave no room for nosuch in the invalid
		// set.
		c.invalidDestination("nosuch", "x");
		// removeDestination touches only valid destinations. d1 is invalid, so it stays, and the
		// invalid count is still 1.
		c.removeDestination("d1");
		assertEquals(1, c.getInvalidDestinations().size());
		// Making d1 valid again resets its cause to the empty string.
		c.validDestination("d1");
		assertTrue(c.containsDestination("d1"));
		assertEquals("", c.getValidDest("d1").getCause());
		assertTrue(c.getInvalidDestinations().isEmpty());
		// getDestination hands the choice to the algorithm it is given and returns whatever that
		// algorithm picks.
		assertSame(c.getValidDest("d2"), c.getDestination(null, null, 0, (f, ci, n, valids) -> c.getValidDest("d2")));
		c.removeDestination("d1");
		c.removeDestination("d2");
		// With no valid destinations the result is null. The lambda would throw on an empty array,
		// so it is not called.
		assertNull(c.getDestination(null, null, 0, (f, ci, n, valids) -> valids[0]));
	}
}
