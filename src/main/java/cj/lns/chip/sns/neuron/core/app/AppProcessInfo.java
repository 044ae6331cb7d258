/*
 * Holds one app's package metadata, its graph and the pin-routing tables it uses inside a neuron.
 * load takes the part named cj.neuron.app from the assembly's workbin, gives it the neuron when it
 * accepts services, initialises it if needed and copies the chip's version, id, company, product
 * and description. With isNew true, load also sets the name and creates empty tables. With isNew
 * false it keeps the existing name and tables and refreshes only the graph and chip fields. The
 * table getters hand out live lists that callers fill in place, and the pid doubles as a regular
 * expression that defaults to the name.
 */
package cj.lns.chip.sns.neuron.core.app;

import cj.lns.chip.sns.neuron.INeuron;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.IAssembly;
import cj.studio.ecm.IChipInfo;
import cj.studio.ecm.IServiceSetter;
import cj.studio.ecm.graph.IGraph;
import cj.ultimate.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * app目录举例
 * 
 * <pre>
 *   <b>在窗口中操作维护时，应当以SNS选中的服务名称作为应用程序的配置唯一性约束。</b>
 * 
 *   sns
 *   ...
 *   +-myapps
 * 
 *	 </b>如果用jse方式，则此节点可作为企业组件包的发布内容(详情见bin/sytem.json)；企业的组件包名包含属性cj.chip.product\cj.chip.version
 *	 </b>如果用shell方式启动，则直接把此目录拷贝给sns的manifest = myapps/{app}/package/目录下;
 *   +-{app}
 *   	+---package : 程序集。多个包间目录平级
 *   	|---	META-INF/rpchannel.table : 规范客户端rpchannel声明表，实时更新其内容，
 *   	|---	META-INF/rpchannel.prop :客户端在连接目标端的规范请求属性表，负责定义其请求参数，实时更新其内容	
 *   	|---	META-INF/chip.properties : 标准组件包属性：
 *   				cj.chip.guid,cj.chip.version,cj.chip.company,cj.chip.product,cj.chip.description
 *            		cj.process.pid 程序的进程id。用于拔穿。输入-级联-make时是最精确的拔穿方式 			
 *   	+---	conf/starter.json
 *   	+---	pins.yaml
 *   	+---	sources.keg
 *		+---    installed : 标记安装完毕
 *	
 *</pre>
 */
public class AppProcessInfo {
	/**
	 * Set from the chip name only when load runs with isNew true; it is also the pid fallback and
	 * appears in load's missing-graph error.
	 */
	String name;
	// 此程序的进程编号，与chip.properties一致。用来拔穿使用
	private String pid;
	/**
	 * Transient, so it is rebuilt lazily in getPidrule from getPid, which falls back to the name
	 * when the pid is empty.
	 */
	private transient Pattern pidrule;
	transient String version;
	transient String guid;
	private transient String company;
	private transient String product;
	private transient String desc;
	private transient IGraph graph;
	//key=输入插销名，如你的pin跟neuron中的输入插销关联时是pin1#package，则键应当写成input#package,如果#package不写，表示不区分包；多包间用逗号隔开
	private Map<String, List<String>> inputServerTable;//用来记录对方代理的是哪个、哪些请求服务。以请求服务关键字及服务关键字关系
	private Map<String, InputServerConnectArgs> inputServerArgs;//输入插销的连接参数
	//key=输出插销名，你的pin跟neuron中的输出插销关联，pin1#app1.w,pin1,则键写input#app1.w,,input#,多包间用逗号隔开
	private Map<String,List<String>> outputServerTable;//用来记录对方代理的是哪个、哪些请求服务。以请求服务关键字及服务关键字关系
	//key=输出插销名，你的pin跟neuron中的输出插销关联，pin1#app1.r,pin1,则键写输出插销名， 如果为空，表示向所有输出插销输出，多包间用逗号隔开
	private Map<String,List<String>> outputClusterTable;//用来记录对方代理的是哪个、哪些请求服务。以请求服务关键字及服务关键字关系
	private Map<String,OutputConnectArgs> outputClusterArgs; //输出插销参数
	
	public AppProcessInfo() {
	}
	/**
	 * The first time pid is found empty, the name is written into it and kept, so later calls
	 * return that value even if name changes; for example, with pid unset and name "app1", pid
	 * becomes "app1".
	 */
	public String getPid() {
		if(StringUtil.isEmpty(pid)) {
			pid=name;
		}
		return pid;
	}
	/**
	 * Compiles the rule at once, so an invalid regular expression fails here rather than on first
	 * match; an empty pid compiles the name instead.
	 */
	public void setPid(String pid) {
		this.pid = pid;
		this.pidrule = Pattern.compile(getPid());
	}
	/**
	 * The pid is matched as a regex, not literally: a pid of "app.1" also matches "appX1".
	 */
	public Pattern getPidrule() {
		if(pidrule==null) {
			pidrule = Pattern.compile(getPid());
		}
		return pidrule;
	}
	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getDesc() {
		return desc;
	}

	public String getGuid() {
		return guid;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Unlike the table getters, this map is created on demand, so it works even before load.
	 */
	public Map<String, InputServerConnectArgs> getInputServerArgs() {
		if(inputServerArgs==null) {
			inputServerArgs=new HashMap<>();
		}
		return inputServerArgs;
	}
	/**
	 * Returns the stored list itself, registering an empty one for an unseen key, so entries added
	 * by the caller persist; needs the table created by load with isNew true.
	 */
	public List<String> getInputServerTable(String inputName) {
		List<String> list = inputServerTable.get(inputName);
		if(list==null) {
			list=new ArrayList<>();
			inputServerTable.put(inputName, list);
		}
		return list;
	}

	public IGraph getGraph() {
		return graph;
	}

	public List<String> getOutputServerTable(String output) {
		List<String> list = outputServerTable.get(output);
		if(list==null) {
			list=new ArrayList<>();
			outputServerTable.put(output, list);
		}
		return list;
	}
	public List<String> getOutputClusterTable(String output) {
		List<String> list = outputClusterTable.get(output);
		if(list==null) {
			list=new ArrayList<>();
			outputClusterTable.put(output, list);
		}
		return list;
	}
	public Map<String, OutputConnectArgs> getOutputClusterArgs() {
		if(outputClusterArgs==null) {
			outputClusterArgs=new HashMap<>();
		}
		return outputClusterArgs;
	}

	/**
	 * The neuron is injected before initGraph, so the graph already has it while initialising.
	 */
	public void load(INeuron n, IAssembly a, IChipInfo chip,boolean isNew) {
		if(isNew) {
			name = chip.getName();
		}
		Object obj = a.workbin().part("cj.neuron.app");
		if (obj != null && obj instanceof IGraph) {
			if (obj instanceof IServiceSetter) {
				IServiceSetter set = (IServiceSetter) obj;
				set.setService("neuron", n);
			}
			graph = (IGraph) obj;
			// A graph that was already initialised is reused as is rather than initialised twice.
			if (!graph.isInit()) {
				graph.initGraph();
			}
			version = chip.getVersion();
			guid = chip.getId();
			company = chip.getCompany();
			product = chip.getProduct();
			desc = chip.getDescription();
			// Only a new app gets fresh tables; a reload keeps the routing entries it already has.
			if(isNew) {
				inputServerTable = new HashMap<>();
				outputServerTable = new HashMap<>();
				outputClusterTable = new HashMap<>();
				inputServerArgs = new HashMap<>();
				outputClusterArgs = new HashMap<>();
			}
			return;
		}
		// Reached when the part is missing or is not an IGraph; on a reload the message shows the
		// previously stored name.
		throw new EcmException(String.format("程序集:%s 中未发现命名为：cj.neuron.app的graph服务", name));
	}
}
