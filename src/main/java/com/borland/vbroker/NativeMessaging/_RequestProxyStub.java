/*
 * Client-side proxy for a RequestProxy reference, covering two attribute reads (properties,
 * the_receiver) and three operations (poll, destroy_request, destroy). For a remote reference,
 * each method writes its arguments, invokes the request and decodes the reply. A declared user
 * exception is mapped from its repository id, and any other exception becomes UNKNOWN. For a
 * colocated reference, it calls the RequestProxyOperations servant directly, reports the outcome
 * to a ServantObjectExt and ends with _servant_postinvoke. Every method retries inside an endless
 * loop on RemarshalException or a null servant.
 */
package com.borland.vbroker.NativeMessaging;

import com.borland.vbroker.NativeMessaging.RequestAgentPackage.PollingGroupIsEmpty;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.PollingGroupIsEmptyHelper;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.RequestNotExist;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.RequestNotExistHelper;
import com.inprise.vbroker.CORBA.portable.ObjectImpl;

import org.omg.CORBA.NameValuePair;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.ServantObjectExt;

public class _RequestProxyStub extends ObjectImpl
  implements RequestProxy
{
  /**
   * Passed to _servant_preinvoke so that a colocated servant can be cast to
   * RequestProxyOperations.
   */
  public static final Class _opsClass;
  /**
   * Repository ids of this interface, filled once in the static block.
   */
  private static String[] __ids;

  public String[] _ids()
  {
    return __ids;
  }

  /**
   * Reads the properties attribute through the operation name _get_properties, following the IDL
   * naming rule for attribute getters; the request carries no arguments.
   */
  public NameValuePair[] properties()
  {
    while (true)
    {
      if (!(_is_local()))
      {
        InputStream _in = null;
        try
        {
          OutputStream _out = _request("_get_properties", true);

          _in = _invoke(_out);
          return PropertySeqHelper.read(_in);
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
          // properties declares no user exceptions, so every ApplicationException, whatever its
          // id, surfaces as UNKNOWN.
          throw new UNKNOWN("Unexpected User Exception: " + _id);
        }
        catch (RemarshalException _rm)
        {
          // Retry from the top of the loop; the finally block releases any reply first.
          continue;
        }
        finally
        {
          _releaseReply(_in);
        }
      }
      ServantObject _so = _servant_preinvoke("_get_properties", _opsClass);
      // A null servant means the local call cannot go ahead now; the loop rechecks _is_local and
      // may go remote instead.
      if (_so == null)
        continue;
      RequestProxyOperations _self = (RequestProxyOperations)_so.servant;
      try
      {
        NameValuePair[] _result = _self.properties();
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).normalCompletion();
        }
        return _result;
      }
      catch (RuntimeException _ex)
      {
        if ((_so instanceof ServantObjectExt))
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        throw _ex;
      }
      catch (Error _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      finally
      {
        // Must follow every successful preinvoke, including exits by throw.
        _servant_postinvoke(_so);
      }
    }
  }

  /**
   * Reads the the_receiver attribute, an object reference, through the _get_the_receiver
   * operation.
   */
  public org.omg.CORBA.Object the_receiver()
  {
    while (true)
    {
      if (!(_is_local()))
      {
        InputStream _in = null;
        try
        {
          OutputStream _out = _request("_get_the_receiver", true);

          _in = _invoke(_out);
          // The reference is decoded before the finally block releases the reply stream.
          return _in.read_Object();
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
          throw new UNKNOWN("Unexpected User Exception: " + _id);
        }
        catch (RemarshalException _rm)
        {
          continue;
        }
        finally
        {
          _releaseReply(_in);
        }
      }
      ServantObject _so = _servant_preinvoke("_get_the_receiver", _opsClass);
      if (_so == null)
        continue;
      RequestProxyOperations _self = (RequestProxyOperations)_so.servant;
      try
      {
        org.omg.CORBA.Object _result = _self.the_receiver();
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).normalCompletion();
        }
        return _result;
      }
      catch (RuntimeException _ex)
      {
        if ((_so instanceof ServantObjectExt))
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        throw _ex;
      }
      catch (Error _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      finally
      {
        _servant_postinvoke(_so);
      }
    }
  }

  /**
   * Returns a sequence of byte-array tags decoded by RequestTagSeqHelper; no group name is sent,
   * unlike the agent's poll.
   */
  public byte[][] poll(int maxCount, boolean blocking)
    throws PollingGroupIsEmpty
  {
    while (true)
    {
      if (!(_is_local()))
      {
        InputStream _in = null;
        try
        {
          OutputStream _out = _request("poll", true);
          // Argument order must match what the server reads: maxCount first, then blocking;
          // maxCount's 32 bits are sent as an IDL unsigned long.
          _out.write_ulong(maxCount);
          _out.write_boolean(blocking);
          _in = _invoke(_out);
          return RequestTagSeqHelper.read(_in);
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
          // A reply whose id equals PollingGroupIsEmptyHelper.id() is decoded and thrown as
          // PollingGroupIsEmpty; any other id, say X, yields UNKNOWN with "Unexpected User
          // Exception: X".
          if (_id.equals(PollingGroupIsEmptyHelper.id()))
            throw PollingGroupIsEmptyHelper.read(_ex.getInputStream());
          throw new UNKNOWN("Unexpected User Exception: " + _id);
        }
        catch (RemarshalException _rm)
        {
          continue;
        }
        finally
        {
          _releaseReply(_in);
        }
      }
      ServantObject _so = _servant_preinvoke("poll", _opsClass);
      if (_so == null)
        continue;
      RequestProxyOperations _self = (RequestProxyOperations)_so.servant;
      try
      {
        byte[][] _result = _self.poll(maxCount, blocking);
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).normalCompletion();
        }
        return _result;
      }
      catch (PollingGroupIsEmpty _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      catch (RuntimeException _ex)
      {
        if ((_so instanceof ServantObjectExt))
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        throw _ex;
      }
      catch (Error _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      finally
      {
        _servant_postinvoke(_so);
      }
    }
  }

  /**
   * Identifies the request by its tag bytes, written with RequestTagHelper, instead of by an
   * object reference.
   */
  public void destroy_request(byte[] tag)
    throws RequestNotExist
  {
    while (true)
    {
      if (!(_is_local()))
      {
        InputStream _in = null;
        try
        {
          OutputStream _out = _request("destroy_request", true);
          RequestTagHelper.write(_out, tag);
          _in = _invoke(_out);
          // There is no return value; the reply is kept in _in only so that finally can release
          // it.
          return;
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
          // RequestNotExist is the only user exception recognised for this operation.
          if (_id.equals(RequestNotExistHelper.id()))
            throw RequestNotExistHelper.read(_ex.getInputStream());
          throw new UNKNOWN("Unexpected User Exception: " + _id);
        }
        catch (RemarshalException _rm)
        {
          continue;
        }
        finally
        {
          _releaseReply(_in);
        }
      }
      ServantObject _so = _servant_preinvoke("destroy_request", _opsClass);
      if (_so == null)
        continue;
      RequestProxyOperations _self = (RequestProxyOperations)_so.servant;
      try
      {
        _self.destroy_request(tag);
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).normalCompletion();
        }
        return;
      }
      catch (RequestNotExist _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      catch (RuntimeException _ex)
      {
        if ((_so instanceof ServantObjectExt))
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        throw _ex;
      }
      catch (Error _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      finally
      {
        _servant_postinvoke(_so);
      }
    }
  }

  /**
   * Sends the force flag as the only argument; with no user exception declared, any
   * ApplicationException becomes UNKNOWN.
   */
  public void destroy(boolean force)
  {
    while (true)
    {
      if (!(_is_local()))
      {
        InputStream _in = null;
        try
        {
          OutputStream _out = _request("destroy", true);
          _out.write_boolean(force);
          _in = _invoke(_out);
          return;
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
          throw new UNKNOWN("Unexpected User Exception: " + _id);
        }
        catch (RemarshalException _rm)
        {
          continue;
        }
        finally
        {
          _releaseReply(_in);
        }
      }
      ServantObject _so = _servant_preinvoke("destroy", _opsClass);
      // Same retry rule as the other methods: no servant means the loop starts over.
      if (_so == null)
        continue;
      RequestProxyOperations _self = (RequestProxyOperations)_so.servant;
      try
      {
        _self.destroy(force);
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).normalCompletion();
        }
        return;
      }
      catch (RuntimeException _ex)
      {
        if ((_so instanceof ServantObjectExt))
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        throw _ex;
      }
      catch (Error _ex)
      {
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).exceptionalCompletion(_ex);
        }
        throw _ex;
      }
      finally
      {
        _servant_postinvoke(_so);
      }
    }
  }

  /**
   * Runs once at class load, before any stub method can use _opsClass or _ids.
   */
  static
  {
    _opsClass = RequestProxyOperations.class;

    __ids = new String[] { "IDL:borland.com/NativeMessaging/RequestProxy:1.0" };
  }
}
