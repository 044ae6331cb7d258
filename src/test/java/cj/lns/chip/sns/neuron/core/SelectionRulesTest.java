/*
 * Tests how a destination or a cluster is picked for a frame. The cjhash algorithm picks by a
 * numeric factor. The keep-cjtoken algorithm pins a CJTOKEN cookie to the destination first chosen
 * for it. The basic and script selectors read expressions stored per server name through
 * ClusterExpressFactory and pick among the clusters of a freshly assembled neuron.
 */
package cj.lns.chip.sns.neuron.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IClusterSelector;
import cj.lns.chip.sns.neuron.NeuronProcess;
import cj.lns.chip.sns.neuron.core.selector.ClusterExpressFactory;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;

import org.junit.Test;

public class SelectionRulesTest {

	/**
	 * Bare destinations with only a name, which is all the algorithms here need.
	 */
	private static Destination[] dests(String... names) {
		Destination[] arr = new Destination[names.length];
		for (int i = 0; i < names.length; i++) {
			arr[i] = new Destination();
			arr[i].setName(names[i]);
		}
		return arr;
	}

	@Test
	public void cjhashPicksByFactor() {
		Destination[] valids = dests("a", "b", "c");
		// Factor 7 over three destinations picks index 7 % 3 = 1, which is b. Factor -7 also gives
		// b, so the sign of the factor is dropped.
		assertEquals("b", new CJHashBLAlgorithm().select(null, null, 7, valids).getName());
		assertEquals("b", new CJHashBLAlgorithm().select(null, null, -7, valids).getName());
		// No valid destinations gives null instead of an index error.
		assertNull(new CJHashBLAlgorithm().select(null, null, 7, new Destination[0]));
	}

	@Test
	public void keepCjtokenKeepsTheCookieOnItsDestination() throws CircuitException {
		Destination[] valids = dests("a", "b", "c");
		Circuit first = new Circuit("http/1.1 200 ok");
		first.attribute("select-name", "web");
		first.attribute("select-id", "s1");
		// The first request has no cookie, so the factor decides: 2 % 3 = 2 picks c.
		assertEquals("c", new CJKeepHttpSessionBLAlgorithm().select(new Frame("get / http/1.1"), first, 2, valids).getName());
		Frame answer = new Frame("get / http/1.1");
		answer.head("Set-Cookie", "CJTOKEN=t1; Path=/");
		answer.head("status", "201");
		// The answer flowing back through the inputNet feedback carries Set-Cookie CJTOKEN=t1,
		// which ties t1 to c. Its status header is copied to the circuit, and the circuit's
		// content type becomes frame/bin.
		first.feedback("inputNet").flow(answer, first);
		assertEquals("201", first.status());
		assertEquals("frame/bin", first.contentType());

		Frame next = new Frame("get /x http/1.1");
		next.head("Cookie", "CJTOKEN=t1");
		// With the cookie, factor 0 alone would pick a (0 % 3 = 0), yet c is returned, so the
		// token wins over the hash.
		assertEquals("c", new CJKeepHttpSessionBLAlgorithm().select(next, new Circuit("http/1.1 200 ok"), 0, valids).getName());
		// once its destination is gone the token falls back to the hash pick
		assertEquals("a", new CJKeepHttpSessionBLAlgorithm().select(next, new Circuit("http/1.1 200 ok"), 0, dests("a", "b")).getName());
	}

	@Test
	public void basicSelectorTakesTheFirstRuleWhoseConditionsHit() throws Exception {
		IClusterContainer cc = ClusterRulesTest.assembled(NeuronProcess.newHome()).getClusterContainer();
		cc.add(ClusterRulesTest.cluster("c1", "url", ""));
		cc.add(ClusterRulesTest.cluster("c2", "url", ""));
		// Two rules separated by CRLF. c1 needs the url to match /shop/.* and header k to be v. c2
		// needs only the protocol to match HTTP/1\.1, which the lowercase http/1.1 frames here
		// still do.
		ClusterExpressFactory.setExpress("web", "basic", "match c1 -u /shop/.* -Hk=v\r\nmatch c2 -t HTTP/1\\.1");
		IClusterSelector s = ClusterExpressFactory.getSelector("basic");
		s.setExpress(ClusterExpressFactory.getExpress("web"));
		Frame f = new Frame("get /shop/a http/1.1");
		// Without header k the c1 rule fails even though its url matches, so the next rule, c2, is
		// taken.
		assertEquals("a rule's header is required", "c2", s.select(f, new Circuit("http/1.1 200 ok"), cc).getName());
		f.head("k", "v");
		assertEquals("c1", s.select(f, new Circuit("http/1.1 200 ok"), cc).getName());
		f.head("k", "other");
		assertEquals("c2", s.select(f, new Circuit("http/1.1 200 ok"), cc).getName());
		// Neither rule hits a rio/1.0 frame, and the result is null, not an error.
		assertNull(s.select(new Frame("get /other rio/1.0"), new Circuit("http/1.1 200 ok"), cc));
		// A rule without the match keyword, or a match with a cluster but no condition, is refused
		// with a message starting with 缺少 ("missing").
		for (String bad : new String[] { "c1 -u /a", "match c1" }) {
			try {
				ClusterExpressFactory.setExpress("web", "basic", bad);
				fail(bad);
			} catch (EcmException e) {
				assertTrue(e.getMessage().startsWith("缺少"));
			}
		}
	}

	@Test
	public void scriptSelectorReturnsAClusterName() throws Exception {
		IClusterContainer cc = ClusterRulesTest.assembled(NeuronProcess.newHome()).getClusterContainer();
		cc.add(ClusterRulesTest.cluster("c1", "url", ""));
		ClusterExpressFactory.setExpress("web", "script",
				"function(f,c,cc){ if(f.url()=='/a') return 'c1'; if(f.url()=='/n') return 5; }");
		IClusterSelector s = ClusterExpressFactory.getSelector("script");
		s.setExpress(ClusterExpressFactory.getExpress("web"));
		assertEquals("c1", s.select(new Frame("get /a http/1.1"), new Circuit("http/1.1 200 ok"), cc).getName());
		// A script that returns nothing selects no cluster.
		assertNull(s.select(new Frame("get /b http/1.1"), new Circuit("http/1.1 200 ok"), cc));
		try {
			s.select(new Frame("get /n http/1.1"), new Circuit("http/1.1 200 ok"), cc);
			fail();
		} catch (CircuitException e) {
			// A returned value that is not a cluster name is refused with status 503.
			assertEquals("503", e.getStatus());
		}
		// Expressions that evaluate to an object, a number or null are rejected at setExpress as
		// not functions (不是函数).
		for (String bad : new String[] { "({a:1})", "5", "null" }) {
			try {
				ClusterExpressFactory.setExpress("web", "script", bad);
				fail(bad);
			} catch (EcmException e) {
				assertTrue(e.getMessage().contains("不是函数"));
			}
		}
	}
}
