/*
 * Picks one destination by taking the absolute factor modulo the number of valid destinations, or
 * returns null when none are valid.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

//选择某一个目标
public class CJHashBLAlgorithm implements IBLAlgorithm {
    @Override
    public Destination select(Frame frame,Circuit circuit,int factor, Destination[] valids) {
        if(valids.length<1){
            return null;
        }
        int pos=Math.abs(factor)%valids.length;
        return valids[pos];
    }
}
