package com.calrito.lib.ui.grid;

import android.view.View;

import java.util.LinkedList;

/**
 * The recycler used by {@link CalritoAdapterView}, one queue of views per view type.
 *
 */
public class RecycleBin {

	@SuppressWarnings("unchecked")
	private LinkedList<View>[] _bin = null;
	
	public void clear(){
		if(this._bin != null){
            for (LinkedList<View> linkedList : this._bin) {
                linkedList.clear();
            }
		 }
	}
	
	 /**
	  * Views with no layout params or a negative view type are not queued. forceAdd is set on
	  * queued views before they go in.
	  */
	 public void offer(View v) {
	       if (v != null && this._bin != null) {
	    	   CalritoAdapterView.LayoutParams lp = (CalritoAdapterView.LayoutParams) v.getLayoutParams();
	    	   if (lp != null && lp.viewType >=0) {
	    		   lp.forceAdd = true;
	    		   v.setLayoutParams(lp);
	    		   this._bin[lp.viewType].offer(v);
	    	   }
	    	   
	       }
	    }
	 
	 /**
	  * Returns null when nothing of that type is queued or setViewTypeCount was never called.
	  * viewType must be below the count given there.
	  */
	 public View poll(int viewType) {
		 if (this._bin !=null ){
			 LinkedList<View> lst= this._bin[viewType];
			 if (lst != null && lst.size() > 0){
				 return lst.poll();
			 }
		 }
	      
	        
	        return null;
	    }
	 
	 /**
	  * This replaces every queue, so any views queued before are dropped.
	  */
	 public void setViewTypeCount(int viewTypeCount) {
	        this._bin = new LinkedList[viewTypeCount];
	        for (int i = 0; i < viewTypeCount; i++) {
	            this._bin[i] = new LinkedList<View>();
	        }
	 }
	
}
