/*
 * Sends requests that carry the same cjtoken cookie to the destination that first served that
 * token. select looks up the token in the static cache map. On a miss it picks a destination by
 * hashing the factor and records the chosen name in temp, under a key built from the circuit's
 * select-name and select-id. It then plugs a BackSink on the circuit's inputNet feedback. When the
 * reply carries Set-Cookie, BackSink binds the new token to the recorded name in cache. Both maps
 * are static, so every instance of the algorithm shares them.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.frame.IFeedback;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.IPlug;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.net.nio.netty.http.CookieHelper;
import cj.ultimate.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//选择某一个目标
public class CJKeepHttpSessionBLAlgorithm implements IBLAlgorithm {
    /**
     * Maps a cjtoken to the name of the destination it is bound to.
     */
    static Map<String, String> cache;
    /**
     * Holds the destination chosen for a pending request, keyed by "select-name#select-id", until
     * its reply arrives.
     */
    static Map<String, String> temp;
    static {
        cache=new ConcurrentHashMap<>();
        temp=new ConcurrentHashMap<>();
    }
    @Override
    public Destination select(Frame frame,Circuit circuit,int factor, Destination[] valids) {
        if(valids.length<1){
            return null;
        }
        Destination d=null;
        if(frame.containsHead("Cookie")) {
            String cjtoken = CookieHelper.cjtoken(frame);
            if(cache.containsKey(cjtoken)&&!StringUtil.isEmpty(cjtoken)){
                String name = cache.get(cjtoken);
                // If the cached name is no longer among the valid destinations, d stays null and
                // the request falls back to hashing below.
                for (Destination dest : valids) {
                    if (dest.getName().equals(name)) {
                        d = dest;
                        break;
                    }
                }
            }
        }
        if(d==null){
            int pos=Math.abs(factor)%valids.length;
            d= valids[pos];
            // For select-name "web" and select-id "7" the key is "web#7"; BackSink receives the
            // same key so it can find this choice.
            String key=String.format("%s#%s",circuit.attribute("select-name"),circuit.attribute("select-id"));
            temp.put(key,d.getName());
            circuit.feedbackSetSource("inputNet");
            IFeedback fb=circuit.feedback("inputNet");
            fb.plugSink("keep.cjtoken",new BackSink(key,factor,valids));
        }
        return d;
    }

    class BackSink implements ISink{
        int factor;
        Destination[] valids;
        String key;

        public BackSink(String key,int factor,  Destination[] valids) {
            this.factor = factor;
            this.valids = valids;
            this.key=key;
        }

        @Override
        public void flow(Frame frame, Circuit c, IPlug plug) throws CircuitException {
            if(frame.containsHead("Set-Cookie")){
                String cjtoken = CookieHelper.cjtokenSet(frame);
                if(!StringUtil.isEmpty(cjtoken)){
                    String destname=null;
                    // If no temp entry exists, the same modulo over the same valids array is
                    // recomputed, which yields the destination select picked.
                    if(temp.containsKey(key)){
                         destname = temp.get(key);
                         temp.remove(key);
                    }else{
                        int pos=Math.abs(factor)%valids.length;
                        destname= valids[pos].getName();
                    }
                    cache.put(cjtoken,destname);
                }
            }
            // The reply frame is serialized into the circuit's content, and its status and message
            // heads are copied onto the circuit.
            c.contentType("frame/bin");
            c.content().writeBytes(frame.toBytes());
            c.status(frame.head("status"));
            c.message(frame.head("message"));
        }
    }
}
