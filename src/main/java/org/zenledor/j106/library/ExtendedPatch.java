/*
 * Holds one named patch as an 18-byte array: bytes 0–15 each store one slider value through a
 * matching getter and setter, byte 16 packs range, pulse, saw and chorus into bit fields, and byte
 * 17 packs PWM, ENV, VCA and HP filter. Construction stamps a random UUID and the current time,
 * except that the last constructor can take both from the caller. compareTo orders by name only,
 * while deepEquals also checks the bytes. randomize nudges the current values, and
 * qualitativeCompare measures how far two patches differ.
 */
package org.zenledor.j106.library;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

/**
 * Internal representation of a j106 patch
 * 
 *
 */
public class ExtendedPatch implements Comparable<ExtendedPatch>{
	
	/** array of 18 bytes, one per sysex parameter value */
	private byte[] sysex = null;
	/**
	 * name from the library
	 */
	private String name = null;
	/**
	 * Every constructor sets uid; the copy constructor makes a fresh one, so a copy never shares
	 * its source's uid.
	 */
	private String uid = null;
	private long creationTime;
	
	private void setTimeAndId(){
		uid = UUID.randomUUID().toString();
		creationTime = System.currentTimeMillis();
	}
	
	public long getCreationTime(){
		return creationTime;
	}
	
	public String getUid(){
		return uid;
	}
	
	/**
	 * The array must exist before init writes into it; init leaves the name alone, so "Init" is
	 * set afterwards.
	 */
	public ExtendedPatch(){
		setTimeAndId();
		this.sysex = new byte[18];
		this.name = new String();
		this.init();
		this.setName("Init");
	}

	/**
	 * Cloning gives the copy its own bytes, so editing one patch does not change the other.
	 */
	public ExtendedPatch(ExtendedPatch p) {
		setTimeAndId();
		this.sysex = p.sysex.clone();
		this.name = new String(p.getName());
	}

	public ExtendedPatch(String aName){
		setTimeAndId();
		this.sysex = new byte[18];
		this.name = new String(aName);
		this.init();
	}
	
	/**
	 * Keeps the given array itself, so later writes through aSysex also change this patch.
	 */
	public ExtendedPatch(String aName, byte[] aSysex){
		setTimeAndId();
		this.sysex = aSysex; 
		this.name = aName;
	}
	
	/**
	 * With a null aUid a new uid is made, but creationTime still comes from the argument,
	 * overwriting the time setTimeAndId stored.
	 */
	public ExtendedPatch(String aName, byte[] aSysex, String aUid, long aCreationTime){
		if(aUid != null){
			uid = aUid;
		} else {
			setTimeAndId();
		}
		this.creationTime = aCreationTime;
		this.sysex = aSysex; 
		this.name = aName;
	}
	
	/**
	 * Unlike compareTo, which matches names only, this needs equal names and byte-for-byte equal
	 * sysex.
	 */
	public boolean deepEquals(ExtendedPatch another) {
		return (this.getName().equals(another.getName()) &&
		Arrays.equals(this.getSysex(), another.getSysex()));
	}
	
	/**
	 * result[0] counts differing settings over 24 checks; result[1] is the largest absolute gap
	 * among the 16 sliders and range. Example: cutoff 127 vs 100 and attack 0 vs 5 gives {2, 27}.
	 */
	public static int[] qualitativeCompare(ExtendedPatch p1, ExtendedPatch p2){
		// number of differing values, maximal difference
		int result[] = {0,0};
		//names are not taken into account
		result[0]+= (p1.getLFOrate() == p2.getLFOrate() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getLFOrate() - p2.getLFOrate())); 
		result[0]+= (p1.getLFOdelay() == p2.getLFOdelay() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getLFOdelay() - p2.getLFOdelay())); 
		result[0]+= (p1.getDCOLFO() == p2.getDCOLFO() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getDCOLFO() - p2.getDCOLFO())); 
		result[0]+= (p1.getDCOPWM() == p2.getDCOPWM() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getDCOPWM() - p2.getDCOPWM())); 
		result[0]+= (p1.getnoiselevel() == p2.getnoiselevel() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getnoiselevel() - p2.getnoiselevel())); 
		result[0]+= (p1.getVCFcutoff() == p2.getVCFcutoff() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getVCFcutoff() - p2.getVCFcutoff())); 
		result[0]+= (p1.getresonance() == p2.getresonance() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getresonance() - p2.getresonance())); 
		result[0]+= (p1.getVCFENV() == p2.getVCFENV() ? 0:1);		
		result[1]= Math.max(result[1],Math.abs(p1.getVCFENV() - p2.getVCFENV())); 
		result[0]+= (p1.getVCFLFO() == p2.getVCFLFO() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getVCFLFO() - p2.getVCFLFO())); 
		result[0]+= (p1.getVCFKYBD() == p2.getVCFKYBD() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getVCFKYBD() - p2.getVCFKYBD())); 
		result[0]+= (p1.getVCAlevel() == p2.getVCAlevel() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getVCAlevel() - p2.getVCAlevel())); 
		result[0]+= (p1.getattack() == p2.getattack() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getattack() - p2.getattack())); 
		result[0]+= (p1.getdecay() == p2.getdecay() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getdecay() - p2.getdecay())); 
		result[0]+= (p1.getsustain() == p2.getsustain() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getsustain() - p2.getsustain())); 
		result[0]+= (p1.getrelease() == p2.getrelease() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getrelease() - p2.getrelease())); 
		result[0]+= (p1.getsublevel() == p2.getsublevel() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getsublevel() - p2.getsublevel())); 
		result[0]+= (p1.getrange() == p2.getrange() ? 0:1);
		result[1]= Math.max(result[1],Math.abs(p1.getrange() - p2.getrange())); 
		// These switches and modes add to the count but not to the largest gap.
		result[0]+= (p1.getpulse() == p2.getpulse() ? 0:1);
		result[0]+= (p1.getsaw() == p2.getsaw() ? 0:1);
		result[0]+= (p1.getchorus() == p2.getchorus() ? 0:1);
		result[0]+= (p1.getHPfilter() == p2.getHPfilter() ? 0:1);
		result[0]+= (p1.getPWM().equals(p2.getPWM()) ? 0:1);
		result[0]+= (p1.getENV().equals(p2.getENV()) ? 0:1);
		result[0]+= (p1.getVCA().equals(p2.getVCA()) ? 0:1);
		return result;
	}
	
	/**
	 * nextInt(2*mult+1) gives 0..2*mult, so the offset runs from +mult down to -mult. Example: 120
	 * with offset +15 is 135, clamped to 127. The result always stays within 0..127.
	 */
	private int rand(int value, int mult){
		Random r = new Random();
		r.nextDouble();
		value+= mult - r.nextInt(2*mult+1);
		value = Math.min(value, 127);
		value = Math.max(value, 0);
		return value;		
	}
	
	/**
	 * Each slider moves by at most 15 either way; afterwards each discrete setting changes with
	 * chance p, independently of the others.
	 */
	public void randomize(){
		
		int mult = 15;
		
		setLFOrate(rand(getLFOrate(),mult)); 
		setLFOdelay(rand(getLFOdelay(),mult));	
		setDCOLFO(rand(getDCOLFO(),mult));	
		setDCOPWM(rand(getDCOPWM(),mult));	
		setnoiselevel(rand(getnoiselevel(),mult));	
		setVCFcutoff(rand(getVCFcutoff(),mult));	
		setresonance(rand(getresonance(),mult));	
		setVCFENV(rand(getVCFENV(),mult));	
		setVCFLFO(rand(getVCFLFO(),mult));	
		setVCFKYBD(rand(getVCFKYBD(),mult));	
		setVCAlevel(rand(getVCAlevel(),mult));	
		setattack(rand(getattack(),mult));	
		setdecay(rand(getdecay(),mult));	
		setsustain(rand(getsustain(),mult));	
		setrelease(rand(getrelease(),mult));	
		setsublevel(rand(getsublevel(),mult));	
		
		double p = 0.1;
		Random r = new Random();
		// From range 8 it jumps to 16 or 4 with equal chance; from 16 or 4 it returns to 8.
		if(r.nextDouble() < p)
			if(getrange() != 16 && getrange() != 4){
				if(r.nextBoolean())
					setrange(16);
				else setrange(4);
			} else {
				setrange(8);
			}
		//set other stuff randomly (cheat way)
		if(r.nextDouble() < p)
				setpulse(!getpulse());
		if(r.nextDouble() < p)
				setsaw(!getsaw());
		// The draw may pick the current chorus mode, leaving it unchanged.
		if(r.nextDouble() < p)
				setchorus(r.nextInt(3));
		if(r.nextDouble() < p)
			if(getPWM().equals("LFO")){
				setPWM("MAN");
			} else {
				setPWM("LFO");
			}			
		if(r.nextDouble() < p)
			if(getENV().equals("+")){
				setENV("-");
			} else {
				setENV("+");
			}		
		if(r.nextDouble() < p)
			if(getVCA().equals("gate")){
				setVCA("ENV");
			} else {
				setVCA("gate");
			}		
		if(r.nextDouble() < p)
			setHPfilter(r.nextInt(4));		
	}
	
	/**
	 * The bit-field setters each clear their own bits before setting them, so this overwrites
	 * every field of bytes 16 and 17, even on a patch that was already used.
	 */
	public void init(){
		setLFOrate(0x00); 
		setLFOdelay(0x00);	
		setDCOLFO(0x00);	
		setDCOPWM(0x00);	
		setnoiselevel(0x00);	
		setVCFcutoff(0x7f);	
		setresonance(0x00);	
		setVCFENV(0x00);	
		setVCFLFO(0x00);	
		setVCFKYBD(0x00);	
		setVCAlevel(0x7f);	
		setattack(0x00);	
		setdecay(0x00);	
		setsustain(0x00);	
		setrelease(0x00);	
		setsublevel(0x00);	
		setrange(8);		
		setpulse(true);	
		setsaw(false);		
		setchorus(0);
		setPWM("MAN");	
		setENV("+");
		setVCA("gate");	
		setHPfilter(0);		

	}
	
	public void set(byte b, int pos){
		sysex[pos]=b;
	}
	
	/**
	 * The cast keeps only the low 8 bits, so 300 is stored as 44.
	 */
	public void set(int i, int pos){
		sysex[pos]=(byte)i;
	}
	
	private byte get(int pos){
		return sysex[pos];
	}
	
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getSysex(){
		return this.sysex;
	}
	public void setName(String aName){
		name = aName;
	}
	public String getName(){
		return name;
	}
	
	@Override
	public String toString(){
		return getName() + " " + Arrays.toString(sysex);
	}
	/**
	 * Compares patches by name, using String.compareTo().
	 **/
	@Override
	public int compareTo(ExtendedPatch o) {
		// String.compareTo is case-sensitive and ignores the sysex, so two patches with equal
		// names compare as 0.
		String s1 = this.getName();
		String s2 = o.getName();
		return s1.compareTo(s2);
	}
	
	/**
	 * The byte is sign-extended, so 0..127 reads back unchanged, but a value stored as 200 reads
	 * back as -56.
	 */
	public int getLFOrate(){
		return sysex[0];
	}
	
	public void setLFOrate(int i){
		sysex[0]=(byte)i;
	}
	
	public int getLFOdelay(){
		return sysex[1];
	}
	
	public void setLFOdelay(int i){
		sysex[1]=(byte)i;
	}
	
	public int getDCOLFO(){
		return sysex[2];
	}
	
	public void setDCOLFO(int i){
		sysex[2]=(byte)i;
	}	
	
	public int getDCOPWM(){
		return sysex[3];
	}
	
	public void setDCOPWM(int i){
		sysex[3]=(byte)i;
	}	
	
	public int getnoiselevel(){
		return sysex[4];
	}
	
	public void setnoiselevel(int i){
		sysex[4]=(byte)i;
	}	
	
	public int getVCFcutoff(){
		return sysex[5];
	}
	
	public void setVCFcutoff(int i){
		sysex[5]=(byte)i;
	}	
	
	public int getresonance(){
		return sysex[6];
	}
	
	public void setresonance(int i){
		sysex[6]=(byte)i;
	}	
	
	public int getVCFENV(){
		return sysex[7];
	}
	
	public void setVCFENV(int i){
		sysex[7]=(byte)i;
	}	
	
	public int getVCFLFO(){
		return sysex[8];
	}
	
	public void setVCFLFO(int i){
		sysex[8]=(byte)i;
	}	
	
	public int getVCFKYBD(){
		return sysex[9];
	}
	
	public void setVCFKYBD(int i){
		sysex[9]=(byte)i;
	}	
	
	public int getVCAlevel(){
		return sysex[10];
	}
	
	public void setVCAlevel(int i){
		sysex[10]=(byte)i;
	}
	
	public int getattack(){
		return sysex[11];
	}
	
	public void setattack(int i){
		sysex[11]=(byte)i;
	}	
	
	public int getdecay(){
		return sysex[12];
	}
	
	public void setdecay(int i){
		sysex[12]=(byte)i;
	}	
	
	public int getsustain(){
		return sysex[13];
	}
	
	public void setsustain(int i){
		sysex[13]=(byte)i;
	}	
	
	public int getrelease(){
		return sysex[14];
	}
	
	public void setrelease(int i){
		sysex[14]=(byte)i;
	}	
	
	public int getsublevel(){
		return sysex[15];
	}
	
	public void setsublevel(int i){
		sysex[15]=(byte)i;
	}
	
	/**
	 * Bits 0–2 of byte 16 hold 16/range: 1, 2 or 4 give range 16, 8 or 4.
	 */
	public int getrange(){
	    return 16/(get(16) & 0x7);
	}
	
	/**
	 * Mask 0x78 keeps bits 3–6 (pulse, saw, chorus) and drops bit 7; setrange(8) writes 2 into the
	 * low bits.
	 */
	public void setrange(int i){
	    set((get(16) & 0x78) | (16/i),16);
	}
	
	public boolean getpulse(){
	    return !((get(16) & 0x8) <= 0);
	}
	
	/**
	 * 0x77 clears only the pulse bit 0x8, keeping range in bits 0–2 and saw and chorus in bits
	 * 4–6.
	 */
	public void setpulse(boolean b){
	    if(b){
		set((get(16) & 0x77) | 0x8,16);
	    }
	    else {
		set(get(16) & 0x77,16);
	    }
	}
	
	public boolean getsaw(){
	    return ((get(16) & 0x10) > 0);
	}
	
	/**
	 * 0x6F clears only the saw bit 0x10 and keeps the other fields.
	 */
	public void setsaw(boolean b){
	    if(b){
		set((get(16) & 0x6F) | 0x10,16);
	    }
	    else {
		set(get(16) & 0x6F,16);
	    }
	}
	
	/**
	 * Bit 0x20 means mode 0 and bit 0x40 means mode 1. Neither set means 2. Since 0x20 is checked
	 * first, a byte with both bits set reads as 0.
	 */
	public int getchorus(){
	    if((get(16) & 0x20) > 0) return 0;
	    if((get(16) & 0x40) > 0) return 1;
	    return 2;
	}
	
	/**
	 * 0x1F clears both chorus bits before setting one; i outside 0..2 leaves the byte unchanged.
	 */
	public void setchorus(int i){
	    if(i==0) set((get(16) & 0x1F) | 0x20,16);
	    if(i==1) set((get(16) & 0x1F) | 0x40,16);
	    if(i==2) set(get(16) & 0x1F,16);
	}
	
	/**
	 * Bit 0 of byte 17 set means "MAN" and clear means "LFO".
	 */
	public String getPWM(){
	    if((get(17) & 0x1) == 1) return "MAN";
	    else return "LFO";
	}
	
	/**
	 * Any argument other than these two literals leaves the byte unchanged; 0x7E clears bit 0 and
	 * keeps bits 1–6.
	 */
	public void setPWM(String s){
	    if (s == "MAN") set(get(17) | 0x1,17);
	    if (s == "LFO") set(get(17) & 0x7E,17);
	}
	
	public String getENV(){
	    // Bit 1 (0x2) set reads as "-".
	    if((get(17) & 0x2) > 0) return "-";
	    else return "+";
	}
	
	public void setENV(String s){
	    if (s == "-") set(get(17) | 0x2,17);
	    if (s == "+") set(get(17) & 0x7D,17);
	}
	
	public String getVCA(){
	    // Bit 2 (0x4) set reads as "gate", clear as "ENV".
	    if(((get(17)) & 0x4) > 0) return "gate"; 
	    else return "ENV";
	}
	
	public void setVCA(String s){
	    if (s == "gate") set(get(17) | 0x4,17); 
	    if (s == "ENV") set(get(17) & 0x7B,17);
	}
	
	/**
	 * The HP filter is a two-bit field under mask 0x18 with reversed order: 0 sets both bits and 3
	 * clears both. Mask 0x07 keeps PWM, ENV and VCA, and i outside 0..3 changes nothing.
	 */
	public void setHPfilter(int i){
	    if(i==0) set((get(17) & 0x07) | 0x18,17);
	    if(i==1) set((get(17) & 0x07) | 0x10,17);
	    if(i==2) set((get(17) & 0x07) | 0x08,17);
	    if(i==3) set(get(17) & 0x07,17);
	}
	
	public int getHPfilter(){
	    // The masked value can only be 0x00, 0x08, 0x10 or 0x18, so one of the four cases always
	    // matches.
	    if((get(17) & 0x18)==0x18) return 0;
	    if((get(17) & 0x18)==0x10) return 1;
	    if((get(17) & 0x18)==0x08) return 2;
	    if((get(17) & 0x18)==0x00) return 3;
	    return -1;
	}
}
