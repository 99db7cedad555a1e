package com.library.zts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ZTSDrawableManager {
	/**
	 * Read by the bulk worker to supply its own cursor; NOTTHRESSAFEfetchDrawableBulkOnThread
	 * overwrites it before starting that worker.
	 */
	public OnBulkListener mOnBulkListener;
	
	private final ReentrantLock lock = new ReentrantLock();
	
	private OnPerformActionListener mOnPerformActionListener;
	private OnPerformMultiActionListener mOnPerformMultiActionListener;
	private OnShowImageListener mOnShowImageListener;
	
	/**
	 * Only fetchDrawableOnThreadForAnyView reads this: when true, a cached hit is removed and the
	 * drawable is built again.
	 */
	public boolean doNotCacheImage=false;
    /**
     * The bulk preload loop stops once drawableMap holds this many entries.
     */
    public static int MAX_CACHE_SIZE = 150;
	public static int DROP_SOME_CACHE_SIZE = 100;
    
	/**
	 * Values are soft references, so the collector may clear a drawable under memory pressure;
	 * each reader checks get() for null and removes a cleared entry before reloading.
	 */
	private Map<String, ZTSSoftReference> drawableMap = new HashMap<String, ZTSSoftReference>();
	
	/**
	 * One pending request for a view; the worker fills dr, and the same object is posted to the
	 * handler so the UI side gets key, position and passData along with the result.
	 */
	public class Carrier{
		public Drawable dr;
		public String key;
		public int position;
		public View anyView;
		public Object passData;
	};
	
	private Thread thread;
	
	/**
	 * Keyed by view, so at most one request per view is pending and queueing a view again replaces
	 * its key and position. For example, a row reused from position 3 for position 7 before the
	 * worker runs leaves only the request for 7.
	 */
	private final Map<View, Carrier> todoList = new HashMap<View, Carrier>();
	
	public interface OnPerformActionListener{
		/**
		 * Called on the worker thread; a null result is not cached, but the carrier is still
		 * posted when its tag matches.
		 */
		abstract Drawable onPerformAction(Context context, String key, Object passData);
	}
	
	public interface OnPerformMultiActionListener{
		/**
		 * Receives every carrier drained in one batch; afterwards the worker caches each non-null
		 * dr and posts every carrier.
		 */
		abstract void onPerformMultiAction(ArrayList<Carrier> todoPacks);
	}

	public interface OnBulkListener{
		abstract Cursor onBulk(Context context);
	}

	public interface OnShowImageListener{
		/**
		 * Called on the caller's thread for cache hits and on the handler's thread for loaded
		 * results; its return value is not used.
		 */
		abstract Drawable onShowImage(Context context, Drawable drawable, View anyView, Object passData);
	}

	/**
	 * Supplies the stream fetchDrawable decodes; fetchDrawable closes any non-null stream returned
	 * here.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		return null;
	}

	/**
	 * Swaps in a fresh empty map so every soft reference becomes unreachable at once, then
	 * requests a collection before the caller retries the load that ran out of memory.
	 */
	private synchronized void freeSomeMemory(String[] keys) {
		Map<String, ZTSSoftReference> emptyDrawableMap = new HashMap<String, ZTSSoftReference>();
		
		drawableMap = emptyDrawableMap;
		Runtime.getRuntime().gc();
	}

	/**
	 * These wrappers make each map access hold this object's monitor, since worker threads and
	 * callers both read and write drawableMap.
	 */
	private synchronized ZTSSoftReference safeDrawableMapGet(String key)
	{
        return drawableMap.get(key);
	}

	private synchronized void safeDrawableMapPut( String key, ZTSSoftReference value)
	{
        drawableMap.put(key, value);
	}

	public synchronized void safeDrawableMapRemove(String key)
	{
		drawableMap.remove(key);
	}

	/**
	 * Reports whether any request is pending; if locking or reading throws, the error is logged
	 * and true is returned, which sends the worker back to waiting.
	 */
	private boolean safeGetTodoListEmpty()
	{
		boolean r=true;
		try{
			// lock() sits inside the outer try so a failure is logged; the inner finally releases
			// the lock only once it is held.
			lock.lock();
		
		try{
			r	= todoList.isEmpty();
			ZTSPacket.log("Isempty:" , "e:"+r+" c:"+todoList.size());
		}
		finally{
			lock.unlock();
	    }
		} catch(Exception e)
		{ZTSPacket.log("safeGetTodoListEmpty" , "xcept:"+e);}
		return r;
	}

	/**
	 * An existing pending carrier for the view is updated in place, so only the latest key,
	 * position and passData survive.
	 */
	private void safeTodoListPut(View anyView, String key, int position, Object passData)
	{
		try{
			lock.lock();
		
		try {
			Carrier d	= todoList.get(anyView);
			if (d == null) {
				d = new Carrier();
				ZTSPacket.log("new carrier", "pos:" + position + " pack:" + key);
			}
			d.dr = null;
			d.anyView = anyView;
			d.position = position;
			d.key = key;
			d.passData = passData;
			todoList.put(anyView, d);
		}
		finally{
			lock.unlock();
	    }
		} catch(Exception e)
		{ZTSPacket.log("safeTodoListPut" , "xcept:"+e);}
	}

	private class ZTSSoftReference extends SoftReference<Drawable>
	{
		public ZTSSoftReference (Drawable drawable) {
			super(drawable);
		}

		public ZTSSoftReference (Drawable drawable, ReferenceQueue<? super Drawable> referenceQueue) {
			super(drawable, referenceQueue);
		}
	}
	
	/**
	 * Returns true when the drawable came from the cache and went to the show listener at once,
	 * false when the request was queued for the batch worker. Each view's tag must hold an Integer
	 * position, because the handler unboxes it to compare.
	 */
	public boolean fetchDrawableOnThreadForAnyViewMulti(final String key, final View anyView, final int position, final Object passData) {
		ZTSPacket.log("fetchDrawableOnThreadForTextView" , "pack:"+key);

		ZTSSoftReference softz	= safeDrawableMapGet(key);
		if (softz != null) {
			final Drawable d=softz.get(); 
			if (d != null) {
				if (mOnShowImageListener != null) {
					// On a hit the show listener runs synchronously on the calling thread.
					mOnShowImageListener.onShowImage(anyView.getContext(), softz.get(), anyView, passData);
				}
				return true;
			}
			else
			{ // the cached drawable was cleared, drop the entry
				safeDrawableMapRemove(key);
			}
		}
		
		// No worker yet: the request is queued before the worker starts, so its first emptiness
		// check finds work.
		if (thread ==null)
		{
			safeTodoListPut(anyView, key, position, passData);
			
			ZTSPacket.log("fetchDrawableOnThreadForTextView-thread needed" , "pack:"+key+" thread"+thread);
			
			// new Handler() binds to the calling thread's Looper, so that thread must have one;
			// results are delivered there.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message message) {
					Carrier dr = (Carrier)message.obj;

					ZTSPacket.log("Thread handle" , "pack:"+dr.key);

					// Unboxes the tag and compares numerically; a carrier for position 4 on a view
					// now tagged 9 is dropped, because the view shows another row.
					if ((Integer) dr.anyView.getTag()!=dr.position) {
						ZTSPacket.log("NO NEED handle1" , "pack:"+dr.key);
						return;
					}
					
					if(mOnShowImageListener != null && anyView != null && dr != null){
						mOnShowImageListener.onShowImage(anyView.getContext(), dr.dr, dr.anyView, dr.passData);
					}
				}
			};

			// The thread field is shared by all three queueing methods, so whichever call misses
			// the cache first decides which worker loop serves every later request until
			// stopThread; later calls only enqueue and notify.
			thread = new Thread(){
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
					ZTSPacket.log("THREAD START" , "todo:");

					ArrayList<Carrier> arr	= new ArrayList<Carrier>();
					while(true) { 
						if (safeGetTodoListEmpty()) {
							ZTSPacket.log("WAIT start" , "");
							try{
								// Waits on the worker's own monitor, the same object callers lock
								// as thread before notify; checking emptiness again inside it
								// means a request queued between the first check and here is not
								// missed.
								synchronized (this) {
									try{
										if (safeGetTodoListEmpty())
											wait();
							        }
									catch (InterruptedException e) {
							            // an interrupt ends the worker
							            return;
							        }
								}
							}
							catch(Exception e){
								ZTSPacket.log("sleep exception" , "e:"+e.getMessage()+" trace: "+Log.getStackTraceString(e));
							}
							ZTSPacket.log("WAIT end!" , "");
						}
						
					ZTSPacket.log("THREAD bef lock" , "x");

					int performingMulti	= 0;
					try{
						lock.lock();
					
					try{
						arr.clear();
						
						// take every pending carrier in one batch
						for (Carrier nt : todoList.values()) {
							arr.add(nt);
							ZTSPacket.log("MULTI while start" , "pack:"+nt.key);
							performingMulti++;
						}
						
						todoList.clear();
					}
					finally{
						lock.unlock();
				    }
					} catch(Exception e)
					{ZTSPacket.log("getpack EXCEPTION:" , "e:"+e);} 

					ZTSPacket.log("THREAD after lock" , "x performing multi:"+performingMulti);

					if (performingMulti > 0) { 
						try{
							// On OutOfMemoryError the cache is dropped and the batch retried once;
							// a second failure or any RuntimeException is logged, and the carriers
							// are still posted with whatever dr they hold.
							mOnPerformMultiActionListener.onPerformMultiAction(arr);
						}
						catch(OutOfMemoryError nomm){
							ZTSPacket.log("fetchDrawableOnThreadForAnyViewMulti" , "ERRO OutOfMemoryError: szabad?jjunk fel m?g");
							freeSomeMemory(null);
							
							try{
								mOnPerformMultiActionListener.onPerformMultiAction(arr);
							}
							catch(OutOfMemoryError nommm){
								ZTSPacket.log("fetchDrawableOnThreadForAnyViewMulti" , "ERRO OutOfMemoryError: na mostm? nem szaba?tgatunk mert nemmegy...");
							}
							catch(RuntimeException re){
								ZTSPacket.log("fetchDrawableOnThreadForAnyViewMulti" , "xcept:"+re);
							}
						}
						catch(RuntimeException re){
							ZTSPacket.log("fetchDrawableOnThreadForAnyViewMulti" , "xcept:"+re);
						}
						
						// Every drained carrier is posted, cached or not, and the handler decides
						// from the tag whether to show it.
						for (Carrier nt : arr) {
							if (nt.dr != null) {
								ZTSSoftReference softz	= new ZTSSoftReference(nt.dr); 
								safeDrawableMapPut(nt.key, softz);
							}

							Message message = handler.obtainMessage(1, nt);
							handler.sendMessage(message);
						}
					}
				}
				}
			};
			
			
			thread.start();
		}
		else{
			ZTSPacket.log("fetchDrawableOnThreadForTextView-NO thread needed" , "pack:"+key);
			safeTodoListPut(anyView, key, position, passData);
			// Notify under the worker's monitor; the put above already happened under lock, so the
			// woken worker sees it.
			synchronized (thread) {
				thread.notify();
			}
		}
		
		return false;
	}

	/**
	 * Single-item variant that sets the drawable straight onto an ImageView without the show
	 * listener; its cache lookup reads drawableMap directly.
	 */
	public void NOTTHREADSAFEfetchDrawableOnThreadFreestyle(final String key, final ImageView imageView, final int position) {
		ZTSPacket.log("fetchDrawableOnThreadFromApp" , "pack:"+key);

		ZTSSoftReference softz	= drawableMap.get(key);
		if (softz != null) {
			final Drawable d=softz.get();
			if (d != null) {
				imageView.setImageDrawable(softz.get());
				
				return;
			}
			else
			{
				safeDrawableMapRemove(key);
			}
		}
		
		if (thread ==null)
		{
			safeTodoListPut(imageView, key, position, null);
			
			ZTSPacket.log("fetchDrawableOnThreadFromApp-thread needed" , "pack:"+key+" thread"+thread);
			
			// Delivers on the calling thread's Looper and casts the view back to ImageView before
			// setting the drawable.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message message) {
					Carrier dr = (Carrier)message.obj;

					ZTSPacket.log("Thread handle" , "pack:"+dr.key);

					if ((Integer) dr.anyView.getTag()!=dr.position) {
						ZTSPacket.log("NO NEED handle1" , "pack:"+dr.key);
						return;
					}
					
					((ImageView) dr.anyView).setImageDrawable(dr.dr);
				}
			};

			thread = new Thread(){
				@Override
				public void run() {
						ZTSPacket.log("THREAD START" , "todo:");
					while(true) {
						if (safeGetTodoListEmpty()){
						
							ZTSPacket.log("WAIT start" , "");
							try{
								synchronized (this) {
									try{
										wait();
							        }
									catch (InterruptedException e) {
							            return;
							        }
								}
							}
							catch(Exception e){
								ZTSPacket.log("sleep exception" , "e:"+e.getMessage()+" trace: "+Log.getStackTraceString(e));
							}
							ZTSPacket.log("WAIT end!" , "");
						}
						
						Carrier dr	= null;
						
							ZTSPacket.log("THREAD bef lock" , "x");

					try{
						lock.lock();
					
					try{
						// Takes one carrier in HashMap iteration order, not arrival order; on an
						// empty map the index throws, the exception is logged and dr stays null.
						ImageView anyView	= (ImageView) todoList.keySet().toArray()[0];

						dr	= todoList.get(anyView);
						todoList.remove(anyView);
						
						ZTSPacket.log("while start" , "pack:"+dr.key);
					}
					finally{
						lock.unlock();
				    }
					} catch(Exception e)
					{ZTSPacket.log("getpack EXCEPTION:" , "e:"+e);} 
						
						ZTSPacket.log("THREAD after lock" , "x");

						// The tag is checked before loading so work for a view already rebound to
						// another position is skipped.
						if (dr != null && (Integer) dr.anyView.getTag()==dr.position)
						{
							// The result is cached before the second tag check, so a load finished
							// for a rebound view still serves later requests for its key.
							dr.dr	= mOnPerformActionListener.onPerformAction(((ImageView) dr.anyView).getContext(), dr.key, dr.passData);

							if (dr.dr != null) {
								ZTSSoftReference softz	= new ZTSSoftReference(dr.dr); 
								safeDrawableMapPut(dr.key, softz);
							}
							
							// the view was reused for another position meanwhile
							if ((Integer) dr.anyView.getTag()!=dr.position) {
								ZTSPacket.log("NO NEED thread2" , "pack"+dr.key);
								continue;
							}
							
							Message message = handler.obtainMessage(1, dr);
							handler.sendMessage(message);
						}
						else
						{
							if (dr==null)
								ZTSPacket.log("NO NEED thread1" , "pack: NULL");
							else
								ZTSPacket.log("NO NEED thread1" , "pack:"+dr.key);
						}
					}
				}
			};
			
			
			thread.start();
		}
		else{
			ZTSPacket.log("fetchDrawableOnThreadFromApp-NO thread needed" , "pack:"+key);
			safeTodoListPut(imageView, key, position, null);

			synchronized (thread) {
				thread.notify();
			}
		}
	}

	/**
	 * Like the batch variant, but the worker loads one view at a time through the single action
	 * listener; returns true on a cache hit shown at once, false when queued.
	 */
	public boolean fetchDrawableOnThreadForAnyView(final String key, final View anyView, final int position, final Object passData) {
		ZTSPacket.log("fetchDrawableOnThreadForTextView" , "pack:"+key);

		ZTSSoftReference softz	= safeDrawableMapGet(key);
		if (softz != null) {
			final Drawable d=softz.get(); 
			// Example: with doNotCacheImage true a present entry falls to the else branch and is
			// removed, so the worker rebuilds it; the worker still stores its result, which the
			// next call removes again.
			if (d != null && doNotCacheImage==false) {
				if (mOnShowImageListener != null) {
					mOnShowImageListener.onShowImage(anyView.getContext(), softz.get(), anyView, passData);
				}
				return true;
			}
			else
			{ // cleared or caching disabled, drop the entry
				safeDrawableMapRemove(key);
			}
		}
		
		if (thread ==null)
		{
			safeTodoListPut(anyView, key, position, passData);
			
			ZTSPacket.log("fetchDrawableOnThreadForTextView-thread needed" , "pack:"+key+" thread"+thread);
			
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message message) {
					Carrier dr = (Carrier)message.obj;

					ZTSPacket.log("Thread handle" , "pack:"+dr.key);

					if ((Integer) dr.anyView.getTag()!=dr.position) {
						ZTSPacket.log("NO NEED handle1" , "pack:"+dr.key);
						return;
					}
					
					if(mOnShowImageListener != null && anyView != null && dr != null){
						mOnShowImageListener.onShowImage(anyView.getContext(), dr.dr, dr.anyView, dr.passData);
					}
				}
			};

			thread = new Thread(){
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
					ZTSPacket.log("THREAD START" , "todo:");
					while(true) {
						if (safeGetTodoListEmpty()){
						
							ZTSPacket.log("WAIT start" , "");
							try{
								synchronized (this) {
									try{
										if (safeGetTodoListEmpty())
											wait();
									}
									catch (InterruptedException e) {
										
							            return;
							        }
								}
							}
							catch(Exception e){
								ZTSPacket.log("sleep exception" , "e:"+e.getMessage()+" trace: "+Log.getStackTraceString(e));
							}
							ZTSPacket.log("WAIT end!" , "");
						}
						
						Carrier dr	= null;
						
						ZTSPacket.log("THREAD bef lock" , "x");

					try{
						lock.lock();
					
					try{
						// Picks one arbitrary pending view; on an empty map the exception is
						// logged and dr stays null, which the else branch below reports.
						View anyView	= (View) todoList.keySet().toArray()[0];

						dr	= todoList.get(anyView);
						todoList.remove(anyView);
						
						ZTSPacket.log("while start" , "pack:"+dr.key);
					}
					finally{
						lock.unlock();
				    }
					} catch(Exception e)
					{ZTSPacket.log("getpack EXCEPTION:" , "e:"+e);} 
						
						ZTSPacket.log("THREAD after lock" , "x");

						if (dr != null && (Integer) dr.anyView.getTag() == dr.position)
						{
							Context context = dr.anyView.getContext();
							//try/catch memory exc
							try{
								dr.dr	= mOnPerformActionListener.onPerformAction(
									context,
									dr.key,
									dr.passData
								);
							}
							catch(OutOfMemoryError nomm){
								// First OutOfMemoryError: clear the cache and retry the same load
								// once; a second failure or a RuntimeException leaves dr.dr null,
								// as reset when queued, and the carrier may still be posted.
								ZTSPacket.log("fetchDrawableOnThreadForAnyView" , "ERRO OutOfMemoryError: szabad?jjunk fel m?g");
								freeSomeMemory(new String[]{dr.key });
	
								try{
									dr.dr	= mOnPerformActionListener.onPerformAction(
											context,
										dr.key,
										dr.passData
									);
								}
								catch(OutOfMemoryError nommm){
									ZTSPacket.log("fetchDrawableOnThreadForAnyView" , "ERRO OutOfMemoryError: na mostm? nem szaba?tgatunk mert nemmegy...");
								}
								catch(RuntimeException re){
									ZTSPacket.log("fetchDrawableOnThreadForAnyView" , "xcept:"+re);
								}
							}
							catch(RuntimeException re){
								ZTSPacket.log("fetchDrawableOnThreadForAnyView" , "xcept:"+re);
							}
						
							// Cached before the second tag check, so the work is kept for the key
							// even if the view moved on.
							if (dr.dr != null) {
								ZTSSoftReference softz	= new ZTSSoftReference(dr.dr); 
								safeDrawableMapPut(dr.key, softz);
							}
							// the view was reused for another position meanwhile
							if ((Integer) dr.anyView.getTag()!=dr.position) {
								ZTSPacket.log("NO NEED thread2" , "pack"+dr.key);
								continue;
							}
							
							Message message = handler.obtainMessage(1, dr);
							handler.sendMessage(message);
						}
						else
						{
							if (dr==null)
								ZTSPacket.log("NO NEED thread1" , "pack: NULL");
							else
								ZTSPacket.log("NO NEED thread1" , "pack:"+dr.key);
						}
					}
				}
			};
			
			
			thread.start();
		}
		else{
			ZTSPacket.log("fetchDrawableOnThreadForTextView-NO thread needed" , "pack:"+key);
			safeTodoListPut(anyView, key, position, passData);
			synchronized (thread) {
				thread.notify();
			}
		}

		return false;
	}

	/**
	 * Synchronous load on the calling thread: returns the cached drawable if still referenced,
	 * otherwise drops the cleared entry, opens the stream via fetch, decodes and caches it.
	 * Returns null when fetch throws; the stream is closed in finally either way.
	 */
	public Drawable fetchDrawable(String urlString) {
		ZTSSoftReference softz	= drawableMap.get(urlString);
		if (softz != null) {
			Drawable d = softz.get();
			if (d != null){
				return d;
			}
			else
				drawableMap.remove(urlString);
		}
		
		InputStream is = null;
		try {
			is = fetch(urlString);
			// The second argument is only the source name passed to the decoder.
			Drawable drawable = Drawable.createFromStream(is, "src");
			softz	= new ZTSSoftReference(drawable); 
			drawableMap.put(urlString, softz);
			return softz.get();
		}
		catch (MalformedURLException e) {
			ZTSPacket.log("fetchDrawable" , "xcept:"+e);
			
		} catch (IOException e) {
			ZTSPacket.log("fetchDrawable" , "xcept:"+e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ce) {
				ZTSPacket.log("fetchDrawable" , "close xcept:"+ce);
			}
			
		}
		return null;
	}

	/**
	 * Ends the worker thread, so it no longer holds the views and their context; a later cache
	 * miss starts a new one.
	 */
	public void stopThread() {
		// interrupt() ends a worker blocked in wait(), whose InterruptedException handler returns
		// from run().
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * Must be set before any single-item request reaches a worker, which calls it without a null
	 * check.
	 */
	public void setOnPerformActionListener(OnPerformActionListener onPerformActionListener){
		mOnPerformActionListener = onPerformActionListener;
	}

	/**
	 * If unset when a batch arrives, the resulting NullPointerException is caught and the carriers
	 * are posted with null drawables.
	 */
	public void setOnPerformMultiActionListener(OnPerformMultiActionListener onPerformMultiActionListener){
		mOnPerformMultiActionListener = onPerformMultiActionListener;
	}

	/**
	 * Optional: each call site checks it for null before use.
	 */
	public void setOnShowImageListener(OnShowImageListener onShowImageListener){
		mOnShowImageListener = onShowImageListener;
	}
	
	/**
	 * Starts a new thread per call with no queue, runs fetchDrawable there and posts the result,
	 * null included, to a handler that sets it on the view; must be called on a Looper thread.
	 */
	public void NOTTHRESDSAFEfetchDrawableOnThread(final String urlString, final ImageView imageView) {
		ZTSSoftReference softz	= drawableMap.get(urlString);
		if (softz != null) {
			final Drawable d=softz.get(); 
			if (d != null) {
				imageView.setImageDrawable(softz.get());
				
				return;
			}
			else
				drawableMap.remove(urlString);
		}

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable)message.obj);
			}
		};

		new Thread(){
			@Override
			public void run() {
				Drawable dr = fetchDrawable(urlString);
				Message message = handler.obtainMessage(1, dr);
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Preloads the cache from each cursor row on one background thread, reading the key from
	 * column drawableIDField and building missing drawables with the action listener; nothing is
	 * shown.
	 */
	public void NOTTHRESSAFEfetchDrawableBulkOnThread(final Context context, final Cursor cursorData, final int drawableIDField, final OnBulkListener onBulkListener) {
		Thread t = new Thread(){
			@Override
			public void run() {
				ZTSPacket.log("Bulk THREAD START" , "todo:");
				
				Cursor c	= cursorData; //default
				
				// the listener may supply its own cursor
				if (mOnBulkListener != null) {
					// A non-null cursor from the listener replaces cursorData, so cursorData must
					// be non-null whenever the listener is absent or returns null.
					Cursor c1	= mOnBulkListener.onBulk(context);
					if (c1!=null)
						c	= c1;
				}

				if (c.moveToFirst()) {
					do {
						String key	= c.getString(drawableIDField);
						ZTSSoftReference softz	= safeDrawableMapGet(key);
						if (softz != null) {
							Drawable d=softz.get(); 
							if (d != null) {
								ZTSPacket.log("Bulk THREAD ALREADY WAS:" , "id:"+key);
								// continue inside do-while still evaluates the loop condition, so
								// already-cached rows advance the cursor too.
								continue;
							}
							else
								safeDrawableMapRemove(key);
						}
						ZTSPacket.log("Bulk THREAD id:" , "id:"+key);
						// passData is null for bulk loads.
						Drawable dr	= mOnPerformActionListener.onPerformAction(context, key, null);
						if (dr != null) {
							softz	= new ZTSSoftReference(dr); 
							safeDrawableMapPut(key, softz);
						}
						
						try{
							// Pauses 100 ms between loads; an interruption here is swallowed and
							// the loop goes on.
							sleep(100);
						} catch(Exception ewwe) {};
					} while (c.moveToNext() && drawableMap.size() < MAX_CACHE_SIZE);
				}

				// Closes whichever cursor was iterated, including the caller's cursorData when no
				// listener cursor replaced it.
				if (c!=null && c.isClosed()==false)
					c.close();
			}
		};
		
		// Assigned before start(), and Thread.start() makes earlier writes visible to the new
		// thread, so run() sees this listener.
		mOnBulkListener	= onBulkListener;
		t.start();
	}

}
