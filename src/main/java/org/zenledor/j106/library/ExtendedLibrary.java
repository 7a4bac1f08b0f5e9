package org.zenledor.j106.library;

import java.text.Collator;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

import org.zenledor.j106.gui.Core;

/**
 * User interface patch library.
 * 
 *
 */
public class ExtendedLibrary {
	private String name; 
	/**
	 * Kept sorted by addPatch: each new patch goes after every patch whose name collates equal or
	 * lower, so the vector stays in name order as long as patches enter through addPatch.
	 */
	private Vector<ExtendedPatch> patches; //this is what needs to be ordered according to name
	/**
	 * Adds a patch, renaming it first if its name is already used in the library.
	 */
	public int addPatchClever(ExtendedPatch p) {
		//this one checks for the name of patch and if used appends "(N)"
		//so it's something + name(N)
		p.setName(getUniquePatchName(p.getName()));
		return addPatch(p);
	}
	
	/**
	 * Returns the name unchanged if no patch has it; otherwise appends or bumps a trailing "(N)".
	 * Example: "Bass" taken gives "Bass (1)", or "Bass (2)" if that is also taken; "Bass (3)"
	 * taken gives "Bass (4)".
	 */
	public String getUniquePatchName(String aName){
		if(getPatch(aName) == null)
			return aName; //it's unique already
		int left = aName.lastIndexOf("(");
		int right = aName.lastIndexOf(")");
		String base; 
		int number;
		// Only a "(...)" that ends the name counts as a counter; text inside that is not an
		// integer, including empty, restarts at 1 with the whole name as base, e.g. "Pad (x)"
		// gives "Pad (x) (1)".
		if(left != -1 && right != -1 && right == aName.length()-1){ //parentheses and at the end of string
			String possibleDigit = aName.substring(left+1, right);
			base = aName.substring(0, left);
			try{
				number = Integer.valueOf(possibleDigit);
			}
			catch(NumberFormatException nfe){
				//there is parentheses in name but not numeral
				//start from scratch
				base = aName + " ";	
				number = 1;
			}
		}
		else{
			//start from scratch
			base = aName + " ";	
			number = 1;
		}
		
		
		
		// The first try reuses the parsed number, which is already taken when the name was
		// "base(N)", so the loop moves past it.
		String newName = base + "(" + number + ")";
		while(getPatch(newName) != null){ //find while it exists
			number++;
			newName = base + "(" + number + ")";
		}
		return newName;
	}
	
	/**
	 * Duplicates a patch from index 
	 */
	public int duplicatePatch(int index){
		return addPatchClever(new ExtendedPatch(getPatch(index)));
	}
	
	public ExtendedLibrary(){
		name = "New Library";
		patches = new Vector<ExtendedPatch>();
	}
	public ExtendedLibrary(String aName){
		name = aName;
		patches = new Vector<ExtendedPatch>();
	}
	
	/**
	 * Each patch is copied, so the copies get fresh uids and creation times; re-adding through
	 * addPatch keeps the sorted order.
	 */
	public ExtendedLibrary(ExtendedLibrary aLibrary) {
		name = aLibrary.getName();
		patches = new Vector<ExtendedPatch>();
		for(int i= 0; i<aLibrary.size(); i++){
			this.addPatch(new ExtendedPatch(aLibrary.getPatch(i)));
		}
	}
	public int size(){
		return patches.size();
	}
	public String getName(){
		return name;
	}
	public void setName(String s){
		name = s;
	}
	
	/**
	 * Matching is by exact name via ExtendedPatch.compareTo: a patch with an existing name
	 * replaces it at the same index. Otherwise it returns the insertion index.
	 */
	public int addPatch(ExtendedPatch p){
		//if this guy have the same name as something, replace that something
		if(indexOf(p) != -1){
			patches.set(indexOf(p), p);
			return indexOf(p);
		}
		//it doesn't have the same name as other patch, lexicographical ordering should apply
		Collator c = Collator.getInstance();
        // Primary strength ignores case and accents, so "bass" and "Bass" collate equal while
        // still being different names here.
        c.setStrength(Collator.PRIMARY);
        
		int i = 0;
		// "<= 0" puts the new patch after all collation-equal names, so such names keep insertion
		// order.
		while((i<size()) && (c.compare( getPatch(i).getName() , p.getName() ) <= 0) ){
			i++;
		}
		patches.add(i,p);
		return i;
	}
	
	/**
	 * An index at or past the end yields null rather than throwing.
	 */
	public ExtendedPatch getPatch(int i){
		if(i < size())
			return patches.elementAt(i);
		else return null;
	}
	
	public ExtendedPatch getPatch(String name){
		//proceeds linearily - this method wouldn't be used extensively during sorting
		for(int i=0; i<size(); i++){
			if(getPatch(i).getName().equals(name))
				return getPatch(i);
		}
		return null;
	}
	
	public int indexOf(ExtendedPatch p){
		for(int i=0; i<size(); i++){
			if(p.compareTo(getPatch(i)) == 0)
				return i;
		}
		return -1;
	}
	
	public void remove(int i){
		patches.remove(i);
	}
	
	/**
	 * Returns reference to empty library with initialized patch
	 * Helper method for creating already initialized library or for isInitLibrary()
	 * @return Library
	 */
	public static ExtendedLibrary getInitLibrary(){
		ExtendedLibrary tmp = new ExtendedLibrary("New Library");		
		tmp.addPatch(new ExtendedPatch());
		return tmp;
	}
	
	/**
	 * Compares only the library name, patch names and sysex bytes, so uids and creation times do
	 * not matter.
	 */
	public boolean isInitLibrary(){
		return ExtendedLibrary.equals(this, getInitLibrary());
	}
	
	@Override
	public String toString(){
		StringBuilder sbuff = new StringBuilder();
		sbuff.append("Library: ");
		sbuff.append(name);
		sbuff.append("\n");
		for(int i =0; i<size(); i++){
			sbuff.append(getPatch(i).toString() + " " + Arrays.toString( getPatch(i).getSysex() ) );
			if(i<size()-1)
				sbuff.append("\n");
		}
		return sbuff.toString();
	}
	
	public static boolean equals(ExtendedLibrary l1, ExtendedLibrary l2){
		if(l1.size()!=l2.size() || !(l1.name.equals(l2.name)) ){
			return false;
		}
		// Compares position by position; both libraries are name-sorted, so equal contents line
		// up.
		for(int i=0; i< l1.size(); i++){
			if(!l1.getPatch(i).getName().equals(l2.getPatch(i).getName())){
				return false;
			}
			if(! (Arrays.toString(l1.getPatch(i).getSysex()).equals(Arrays.toString(l2.getPatch(i).getSysex()))) ){
				return false;
			}
		}
		return true;
	}

	/**
	 * First integer tells number of same patches (name and sysex), second number tells number of same names and third tells number of same sysex regardless of names
	 */
	public static int[] qualitativeCompare(ExtendedLibrary l1, ExtendedLibrary l2){
		// Every pair (i, j) is counted, so duplicates inside one library count more than once: two
		// l1 patches with the same sysex as one l2 patch add 2 to result[2]. result[2] includes
		// the result[0] matches.
		int[] result = {0,0,0};
		//linear search
		for(int i=0; i<l1.size(); i++){
			for(int j=0; j<l2.size(); j++){
				if(l1.getPatch(i).getName().equals(l2.getPatch(j).getName())){ //same name found!
					Core.debugPrint(l1.getPatch(i).getName());
					if(Arrays.toString(l1.getPatch(i).getSysex()).equals(Arrays.toString(l2.getPatch(j).getSysex())) ){
						result[0]++; //same
						result[2]++; //same sysex
						Core.debugPrint("---ND " + l2.getPatch(j).getName());
					}
					else {
						Core.debugPrint("---N- " + l2.getPatch(j).getName());
					}
					result[1]++; //same names
				} else if(Arrays.toString(l1.getPatch(i).getSysex()).equals(Arrays.toString(l2.getPatch(j).getSysex()))){
					result[2]++; //same sysex, different names
					Core.debugPrint(l1.getPatch(i).getName());
					Core.debugPrint("----D " + l2.getPatch(j).getName());
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * If numDigits = 0, formatting option %d is used 
	 * @param l
	 * @return trimmed library
	 */
	public static ExtendedLibrary trimForDuplicates(ExtendedLibrary l, int numDigits){
		// Prefixes each patch with the number of its sysex group (numbered from 0 in order of
		// first occurrence) and re-sorts by name, so identical sounds become neighbours. Example
		// with numDigits 3: group 0 becomes "000 Bass". With "%d", group 10 sorts before group 2.
		ExtendedLibrary result = new ExtendedLibrary(l.name);
		BitSet isCopy = new BitSet(l.size());
		int numberOfUnique = 0;
		
		//prepare the actual string format
		String formatString;
		if(numDigits==0){
			formatString = "%d";
		} else{
			formatString = "%0" + numDigits +  "d"; 
		}
		
		for(int i=0; i<l.size(); i++){
			if(!isCopy.get(i)){
				//not copy, could be an initial unique patch
				ExtendedPatch unique = new ExtendedPatch(l.getPatch(i));
				//nastavi se copy count
				unique.setName(String.format(formatString, numberOfUnique) + " " + unique.getName());
				for(int j=i+1; j<l.size(); j++){
					//its copy
					if(Arrays.toString(unique.getSysex()).equals(Arrays.toString(l.getPatch(j).getSysex()) ) ){
						ExtendedPatch copy = new ExtendedPatch(l.getPatch(j));
						copy.setName(String.format(formatString, numberOfUnique) + " " + copy.getName());
						// Marked so the outer loop does not start a new group from this patch.
						isCopy.set(j);
						result.addPatch(copy);
					}
				}
				numberOfUnique++;
				// Insertion order here does not matter because addPatch sorts; group members whose
				// prefixed names coincide end up as one entry.
				result.addPatch(unique);				
			}
		}
		
		return result;
	}

	/**
	 * Counts number of unique patches in library.
	 */
	public static int getNrofUnique(ExtendedLibrary l){
		// Counts distinct sysex contents with the same grouping trimForDuplicates uses. An empty
		// library gives 0.
		BitSet isCopy = new BitSet(l.size());
		int numberOfUnique = 0;
		
		
		
		for(int i=0; i<l.size(); i++){
			if(!isCopy.get(i)){
				//not copy, could be an initial unique patch
				for(int j=i+1; j<l.size(); j++){
					//its copy
					if(Arrays.toString(l.getPatch(i).getSysex()).equals(Arrays.toString(l.getPatch(j).getSysex()) ) ){
						isCopy.set(j);
					}
				}
				numberOfUnique++;			
			}
		}
		
		return numberOfUnique;
	}
	

}
