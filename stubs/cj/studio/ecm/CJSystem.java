// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

import cj.studio.ecm.logging.ILogging;

/** Warnings and errors go to standard error. */
public class CJSystem {
	private static final CJSystem current = new CJSystem();
	private final ILogging logging = new ILogging() {
		@Override
		public void warn(Object message) {
			System.err.println("WARN " + message);
		}

		@Override
		public void error(Class<?> type, Object message) {
			System.err.println("ERROR " + type.getName() + " " + message);
		}
	};

	public static CJSystem current() {
		return current;
	}

	public CJSystem environment() {
		return this;
	}

	public ILogging logging() {
		return logging;
	}
}
