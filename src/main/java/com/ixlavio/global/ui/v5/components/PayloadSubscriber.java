package com.ixlavio.global.ui.v5.components;

import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;

import java.lang.ref.WeakReference;

import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

/**
 * Youtube PayloadItem receiving class.
 * Collects the PayloadItems published on the subscribed XMPP node.
 */
public class PayloadSubscriber
{
	/**
	 * Single shared instance. unsubscribe clears it, so the next getInstance creates a new one.
	 */
	private static PayloadSubscriber	instance		= null;
	private static final String			TAG				= PayloadSubscriber.class.getSimpleName();
	private PayloadItemListener			listener		= null;
	private Node						node			= null;

	
	/**
	 * Instance getter
	 * 
	 * @return the singleton in the class
	 */
	public static PayloadSubscriber getInstance()
	{
		if (instance == null)
		{
			synchronized (PayloadSubscriber.class)
			{
				if (instance == null)
				{
					instance = new PayloadSubscriber();
				}
			}
		}
		return instance;
	}

	public static void reset()
	{
		
	}
	
	/**
	 * @return the listener
	 */
	public PayloadItemListener getListener()
	{
		return listener;
	}
	

	/**
	 * Subscribe to events for sent youtube's payload
	 * 
	 * @param node
	 *      XMPP node
	 * @param call
	 *      the callback
	 */
	public void subscribe(final Node node, final PayloadHandler.PayloadCallback call)
	{
		// At most one listener is attached: the previous node's listener is removed before a new
		// one is added. A null node leaves nothing subscribed.
		if (this.node != null && this.listener != null)
		{
			this.node.removeItemEventListener(this.listener);
			this.node = null;
			this.listener = null;
		}

		if (node != null)
		{
			// store reference for later
			this.node = node;

			// attach the listener
			this.listener = new PayloadItemListener(call);
			this.node.addItemEventListener(listener);			
		}
	}

	/**
	 * Unsubscribe the attached item listener.
	 */
	public void unsubscribe()
	{
		if (this.node != null && this.listener != null)
		{
			this.node.removeItemEventListener(this.listener);
			this.node = null;
			this.listener = null;
		}
		
		instance = null;
	}

	/**
	 * Inner helper class
	 */
	static class PayloadItemListener implements ItemEventListener<Item>
	{

		/**
		 * Held weakly so the listener does not keep the callback alive. Once the callback is
		 * collected, payloads are logged and dropped.
		 */
		private WeakReference<PayloadHandler.PayloadCallback> callbackRef = null;

		/**
		 * Constructor.
		 * 
		 * @param inCallback
		 *      the callback to use upon trigger.
		 */
		public PayloadItemListener(PayloadHandler.PayloadCallback inCallback)
		{
			this.callbackRef = new WeakReference<PayloadHandler.PayloadCallback>(inCallback);
		}

		@Override
		public void handlePublishedItems(ItemPublishEvent<Item> items)
		{
			// print the messages to detect a string in them.
			for (Item item : items.getItems())
			{
				Log.DEBUG(TAG, "received messages:" + item.toXML());

				// Each item is handled on its own, so an exception on one is logged and the
				// remaining items are still processed.
				try
				{					
					// have payload
					if (item instanceof PayloadItem)
					{
						final String payload = ((PayloadItem<?>) item).getPayload().toXML();
						Log.DEBUG(TAG, "Received youtube payload:" + payload);

						// Only payloads whose XML contains the text "payload" are forwarded. The
						// callback runs on the CALLBACK async thread, not the thread delivering
						// the event.
						if (payload.contains("payload"))
						{
							AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALLBACK).post(new Runnable()
							{
								@Override
								public void run()
								{
									// make sure the callback is still valid
									final PayloadHandler.PayloadCallback callback = PayloadItemListener.this.callbackRef.get();
									if(callback != null)
									{
										Log.DEBUG(TAG, "triggering callback on payload item received "
												+ payload);
										callback.onPayload(payload);
									}
									else
									{
										Log.DEBUG(TAG, "null callback listener");
									}

								}
							});
						}
					}
				}
				catch (Exception e)
				{
					Log.ERROR(TAG, "Exception while trying to detect and print youtube payload: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
}
