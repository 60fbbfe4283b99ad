package com.torneno.kougar.mapper.exceptions;

/**
 * Thrown when an outbound or inbound conversion was not declared
 * in the interface. Similar concept to the UndeclaredThrowableException.
 * 
 */
@SuppressWarnings("serial")
public class UndeclaredException extends RuntimeException
{
   public UndeclaredException(String message_, Throwable throwable_)
   {
      super(message_, throwable_);
   }
   
   public UndeclaredException(Throwable throwable_)
   {
      super(throwable_);
   }
   
   public UndeclaredException(String message_)
   {
      super(message_);
   }

}
