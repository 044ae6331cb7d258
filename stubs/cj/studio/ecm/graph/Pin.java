// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.ultimate.IDisposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A pin whose end, when given, takes the frames that leave its last plug. */
public class Pin implements IPin {
	private final String name;
	private final ISink end;
	private final List<Plug> plugs = new CopyOnWriteArrayList<>();
	private final Map<String, Object> options = new ConcurrentHashMap<>();
	private volatile boolean disposed;

	public Pin(String name) {
		this(name, null);
	}

	public Pin(String name, ISink end) {
		this.name = name;
		this.end = end;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public void flow(Frame frame, Circuit circuit) throws CircuitException {
		if (disposed) {
			return;
		}
		if (plugs.isEmpty()) {
			end(frame, circuit);
		} else {
			plugs.get(0).enter(frame, circuit);
		}
	}

	void end(Frame frame, Circuit circuit) throws CircuitException {
		if (end != null) {
			end.flow(frame, circuit, null);
		}
	}

	private Plug plug(int pos, String name, ISink sink) {
		if (contains(name)) {
			throw new EcmException(String.format("端子%s已存在插头：%s", this.name, name));
		}
		Plug p = new Plug(name, sink);
		plugs.add(pos, p);
		return p;
	}

	@Override
	public IPlug plugFirst(String name, ISink sink) {
		return plug(0, name, sink);
	}

	@Override
	public IPlug plugLast(String name, ISink sink) {
		return plug(plugs.size(), name, sink);
	}

	@Override
	public IPlug plugBefore(String before, String name, ISink sink) {
		int pos = indexOf(before);
		return plug(pos < 0 ? plugs.size() : pos, name, sink);
	}

	private int indexOf(String name) {
		for (int i = 0; i < plugs.size(); i++) {
			if (plugs.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void unPlug(String name) {
		int pos = indexOf(name);
		if (pos > -1) {
			plugs.remove(pos).dispose();
		}
	}

	@Override
	public boolean contains(String name) {
		return indexOf(name) > -1;
	}

	@Override
	public void options(String key, Object value) {
		options.put(key, value);
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		disposed = true;
		for (Plug p : plugs) {
			p.dispose();
		}
		plugs.clear();
	}

	class Plug implements IPlug {
		private final String name;
		private final ISink sink;
		private final Map<String, Object> options = new HashMap<>();
		private final Map<String, IPin> branches = new HashMap<>();
		private volatile boolean disposed;

		Plug(String name, ISink sink) {
			this.name = name;
			this.sink = sink;
		}

		void enter(Frame frame, Circuit circuit) throws CircuitException {
			sink.flow(frame, circuit, this);
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public void flow(Frame frame, Circuit circuit) throws CircuitException {
			int pos = plugs.indexOf(this);
			if (pos > -1 && pos + 1 < plugs.size()) {
				plugs.get(pos + 1).enter(frame, circuit);
			} else if (pos > -1) {
				end(frame, circuit);
			}
		}

		@Override
		public boolean hasNext() {
			int pos = plugs.indexOf(this);
			return pos > -1 && pos + 1 < plugs.size();
		}

		@Override
		public IPlug option(String key, Object value) {
			options.put(key, value);
			return this;
		}

		@Override
		public Object option(String key) {
			return options.get(key);
		}

		@Override
		public IPin branch(String name) {
			return branches.get(name);
		}

		@Override
		public void plugBranch(String name, IPin pin) {
			branches.put(name, pin);
		}

		@Override
		public boolean isDisposed() {
			return disposed;
		}

		void dispose() {
			disposed = true;
			if (sink instanceof IDisposable) {
				((IDisposable) sink).dispose();
			}
		}
	}
}
