/*
 * Generic envelope that pairs a typed payload with Metadata about the call: timestamp, request and
 * full length. It has getters only, so callers read these values but never change them.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

public class ResponseWrapper<T> implements Serializable
{
	private static final long serialVersionUID = 6806801372253096924L;
	
	private T response;
	private Metadata metadata;
	
	/**
	 * @return the response
	 */
	public T getResponse()
	{
		return response;
	}
	
	/**
	 * @return the metadata
	 */
	public Metadata getMetadata()
	{
		return metadata;
	}

	public static class Metadata implements Serializable
	{

		private static final long serialVersionUID = -7187091965353712020L;
		private long timestamp;
		private String request;
		/**
		 * Read as is; nothing in this class relates it to the size of the payload.
		 */
		private int fullLength;

		/**
		 * @return the timestamp
		 */
		public long getTimestamp()
		{
			return timestamp;
		}

		/**
		 * @return the request
		 */
		public String getRequest()
		{
			return request;
		}

        /**
         * @return the full length
         */
        public int getFullLength() {
            return fullLength;
        }

    }
}
