/*
 * Keeps a listener and its tag together so a response is delivered with that tag; onResponse skips
 * a null listener.
 */
package com.solrinia.core.http;

public class ListenerWrapper<T>
{
   private RequestListener<T> listener;

   private Object tag;

   public ListenerWrapper(RequestListener<T> listener, Object tag)
   {
      this.listener = listener;
      this.tag = tag;
   }

   public boolean isEq(RequestListener<T> listener, Object tag)
   {
      // The listener must be the same object; tags match when both are null, identical, or equal.
      return this.listener == listener && (this.tag == tag || tag != null && tag.equals(this.tag));
   }

   public RequestListener<T> getListener()
   {
      return listener;
   }

   public Object getTag()
   {
      return tag;
   }

   public void onResponse(int statusCode, T response)
   {
      if (listener != null)
      {
         listener.onResponse(statusCode, response, tag);
      }
   }
}
