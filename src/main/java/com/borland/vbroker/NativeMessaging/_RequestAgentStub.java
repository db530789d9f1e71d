/*
 * Client-side proxy for a RequestAgent reference. Each of its three operations either makes a
 * remote call or, when the reference is colocated, calls the in-process servant directly. A remote
 * call writes its arguments with _request and sends them with _invoke, then decodes the reply. A
 * user exception in the reply becomes its typed Java exception when its repository id matches. A
 * local call gets the servant from _servant_preinvoke, which is checked against _opsClass, and
 * always ends with _servant_postinvoke. Both paths run inside an endless loop that is left only by
 * a return or a throw, so a remarshal or a missing servant just restarts the choice.
 */
package com.borland.vbroker.NativeMessaging;

import com.borland.vbroker.NativeMessaging.RequestAgentPackage.DuplicatedRequestTag;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.DuplicatedRequestTagHelper;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.PollingGroupIsEmpty;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.PollingGroupIsEmptyHelper;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.RequestNotExist;
import com.borland.vbroker.NativeMessaging.RequestAgentPackage.RequestNotExistHelper;
import com.inprise.vbroker.CORBA.portable.ObjectImpl;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.ServantObjectExt;

public class _RequestAgentStub extends ObjectImpl implements RequestAgent
{
  /**
   * Passed to _servant_preinvoke so that a colocated servant can be cast to
   * RequestAgentOperations.
   */
  public static final Class _opsClass;
  /**
   * The single repository id of this interface, set in the static block and returned by _ids.
   */
  private static String[] __ids;

  public String[] _ids()
  {
    return __ids;
  }

  public org.omg.CORBA.Object create_request(RequestDesc desc)
    throws DuplicatedRequestTag
  {
    while (true)
    {
      // Checked again on every pass of the loop, so a retry can switch between the remote and the
      // local path.
      if (!(_is_local()))
      {
        InputStream _in = null;
        try
        {
          OutputStream _out = _request("create_request", true);
          // A null descriptor is refused with BAD_PARAM before anything is marshaled; the local
          // path below hands desc to the servant without this check.
          if (desc == null)
            throw new BAD_PARAM("Invalid array length");
          RequestDescHelper.write(_out, desc);
          _in = _invoke(_out);
          return _in.read_Object();
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
          // DuplicatedRequestTag is the only declared user exception here; a reply with any other
          // id, say X, becomes UNKNOWN with the message "Unexpected User Exception: X".
          if (_id.equals(DuplicatedRequestTagHelper.id()))
            throw DuplicatedRequestTagHelper.read(_ex.getInputStream());
          throw new UNKNOWN("Unexpected User Exception: " + _id);
        }
        catch (RemarshalException _rm)
        {
          // The ORB asked for the request to be built again, so the loop restarts; the finally
          // block still runs first.
          continue;
        }
        finally
        {
          // Runs on return, throw and continue alike; _in is still null if _invoke never returned.
          _releaseReply(_in);
        }
      }
      ServantObject _so = _servant_preinvoke("create_request", _opsClass);
      // No servant is available for a local call, so loop again and recheck _is_local, which may
      // send the call remote.
      if (_so == null)
        continue;
      RequestAgentOperations _self = (RequestAgentOperations)_so.servant;
      try
      {
        org.omg.CORBA.Object _result = _self.create_request(desc);
        // Only a ServantObjectExt is told how the call ended; a plain ServantObject gets no
        // notice.
        if ((_so instanceof ServantObjectExt))
        {
          ((ServantObjectExt)_so).normalCompletion();
        }
        return _result;
      }
      catch (DuplicatedRequestTag _ex)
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
        // Balances the preinvoke on every exit from the try, whether the servant returned or
        // threw.
        _servant_postinvoke(_so);
      }
    }
  }

  public byte[][] poll(String group, int maxCount, boolean blocking)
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
          _out.write_string(group);
          // Arguments must be written in the order the server reads them: group, maxCount,
          // blocking. maxCount goes out as an IDL unsigned long, so the int's 32 bits are sent
          // unchanged.
          _out.write_ulong(maxCount);
          _out.write_boolean(blocking);
          _in = _invoke(_out);
          return RequestTagSeqHelper.read(_in);
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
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
      RequestAgentOperations _self = (RequestAgentOperations)_so.servant;
      try
      {
        byte[][] _result = _self.poll(group, maxCount, blocking);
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

  public void destroy_request(org.omg.CORBA.Object request)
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
          _out.write_Object(request);
          // Nothing is read from the reply, but holding it in _in lets the finally block release
          // it.
          _in = _invoke(_out);
          return;
        }
        catch (ApplicationException _ex)
        {
          String _id = _ex.getId();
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
      RequestAgentOperations _self = (RequestAgentOperations)_so.servant;
      try
      {
        _self.destroy_request(request);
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
   * Runs once at class load, before any stub method can use _opsClass or _ids.
   */
  static
  {
    _opsClass = RequestAgentOperations.class;

    __ids = new String[] { "IDL:borland.com/NativeMessaging/RequestAgent:1.0" };
  }
}
