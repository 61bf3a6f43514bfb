/*
 * Keeps the last eight clock-sync samples for one client in a ring buffer and averages their
 * calcTheta values into an offset. A counter tracks how many samples have arrived since the last
 * reset, so the caller knows when to stop requesting more.
 */
package com.pritatia.comm.ntp;

public class NTPManager {

	public static final int OFFSET_CHECK_NUMBER = 8;
	
	private NTPSyncBean[] beans = new NTPSyncBean[OFFSET_CHECK_NUMBER];
	
	/** Index of the element for next update */
	int nextToUpdate = 0;
	
	int counter = 0;
	
	public void resetCounter(){
		counter = 0;
	}
	
	public void addBean(NTPSyncBean bean){
		beans[nextToUpdate] = bean;
		// Wraps around, so the ninth sample overwrites the first.
		nextToUpdate = (nextToUpdate + 1) % OFFSET_CHECK_NUMBER;	  
		
		if(needsMoreInitialData()){
			counter ++;
		}			
	}
	
	public boolean needsMoreInitialData(){
		return OFFSET_CHECK_NUMBER - counter > 0;
	}
	
	private long calculateAverageOffset(){
		long result = 0;
		for(int i = 0; i < OFFSET_CHECK_NUMBER; i++){
			result += beans[i].calcTheta();     
		}
		result = result / OFFSET_CHECK_NUMBER;
		return result;
	}
	
	public long getOffset(){	  
	  return calculateAverageOffset();
	}	
}
