package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A call to a Java method. paramTypes has arguments.length + 2 entries: one type code per
 * argument, negated for an output parameter, then the return type code, then flag bits. Bit 1
 * means the connection is passed first; bit 2 means the method is looked up on every call.
 */
class MethodCallExpr extends ColumnExpr {
  /**
   * The argument expressions.
   */
  private Expr[] arguments;
  /**
   * Type code of each argument, then the return type, then flag bits.
   */
  private byte[] paramTypes;

  /**
   * The resolved method, kept when the lookup may be cached.
   */
  private Method method;

  /**
   * Copy of paramTypes taken when the method is not cached; supplies the
   * type of arguments that evaluate to null.
   */
  private byte[] cachedParamTypes;

  private boolean cacheable;

  /**
   * The argument values passed to the method.
   */
  private Object[] args;

  /**
   * One-element arrays for output parameters; null when there are none.
   */
  private Object[] outArgs;

  MethodCallExpr asSort() {
    return this;
  }

  ColumnExpr getResultSpec() {
    return null;
  }

  /**
   * Writes the name, then 13, the arguments separated by 11, and 14.
   */
  void writeTo(SqlWriter writer, int offset) {
    super.writeTo(writer, offset);
    writer.appendCode(13);
    for (int i = 0; i < arguments.length; i++) {
      if (i > 0)
        writer.appendCode(11);
      arguments[i].writeTo(writer, 0);
    }
    writer.appendCode(14);
  }

  /**
   * Arguments are pushed before the lookup so that an uncached lookup sees their runtime types.
   * prepareArguments pops them before the call.
   */
  void evaluate(EvalContext ctx) {
    evaluateArguments(ctx);
    Method method = resolveMethod(ctx);
    // On false the result has already been set to null.
    if (!prepareArguments(ctx, method))
      return;

    Object result = invokeMethod(ctx, method);

    convertOutputArgs();

    if (result == null)
      ctx.current.setUnassignedNull();
    else {
      ctx.current.setObject(result);
      ConvertVariant.setFromObject(ctx.current);
    }
  }

  private final void convertOutputArgs() {
    if (outArgs != null) {
      for (int i = 0; i < arguments.length; ++i) {
        if (paramTypes[i] < 0) {
          ValueExpr dynamicHolder = arguments[i].getValueHolder();
          ConvertVariant.storeOutput( -paramTypes[i], dynamicHolder.value,
              outArgs[i]);
        }
      }
    }
  }

  /**
   * Commit suppression and the context state are restored in finally, even when the method throws.
   * The null target means only static methods can be invoked.
   */
  private final Object invokeMethod(EvalContext ctx, Method method) {
    boolean oldIgnore = false;
    Object result = null;
    State saveState = null;

    try {
      // commits are ignored while the method runs
      oldIgnore = SqlHelp.ignoreCommit(ctx.connection, true);
      saveState = ctx.getState();
      result = method.invoke(null, args);
    }
    catch (java.lang.IllegalAccessException proxied) {
      // ignored; the result stays null
    }
    catch (java.lang.IllegalArgumentException illegal) {
      QueryError.throwMethodArgMismatch(position, this.columnName);
    }
    catch (InvocationTargetException oops) {
      QueryError.rethrowWithCause(position, oops.getTargetException());
    }

    finally {
      ctx.setState(saveState);
      SqlHelp.ignoreCommit(ctx.connection, oldIgnore);
    }
    return result;
  }

  /**
   * map the variants to Objects, and map OUT/INOUT params to arrays
   */
  private final boolean prepareArguments(EvalContext ctx, Method method) {
    Variant param;
    boolean isJavaCall =
        (paramTypes[paramTypes.length - 1] & 1) != 0;
    Class[] params = null;

    // Allocated once and reused; when the connection comes first, argument i goes to slot i + 1.
    if (args == null)
      args = new Object[arguments.length + (isJavaCall ? 1 : 0)];
    if (isJavaCall) {
      // the connection is passed first
      args[0] = ctx.getJdbcConnection();
    }

    for (int i = 0; i < arguments.length; ++i) {
      // The first argument was pushed first, so it is deepest: with 3 arguments, argument 0 is at
      // depth 3 and argument 2 at depth 1.
      param = ctx.getVariantAt(arguments.length - i);
      if (paramTypes[i] < 0) {
        // output parameter: pass its array, loaded with the current value
        args[i + (isJavaCall ? 1 : 0)] = outArgs[i];
        ConvertVariant.fillOutputArray( -paramTypes[i], outArgs[i], param);
      }
      else if (param.isNull()) {
        if (params == null)
          params = method.getParameterTypes();
        if (!params[i + (isJavaCall ? 1 : 0)].isPrimitive())
          args[i + (isJavaCall ? 1 : 0)] = null;
        else {
          // a null for a primitive parameter makes the call return null
          // when the return type code is above 1
          if (paramTypes[arguments.length] > 1) {
            // Pops the arguments on this early return as well, keeping the stack balanced.
            ctx.dropVariants(arguments.length);
            ctx.current.setAssignedNull();
            return false;
          }
          QueryError.throwNonPrimitiveRequired(arguments[i].position);
        }
      }
      else {
        // A value is converted to the parameter type unless it already has it or is type 17, and
        // is then converted to an object.
        if (param.getType() != paramTypes[i] &&
            param.getType() != 17)
          ConvertVariant.convertVariant(param, paramTypes[i], 0,
                                        arguments[i].position);
        if (paramTypes[i] == 18) {
          param.setObject(param.getByteArray());
        }
        if (paramTypes[i] == 12) {
          param.setObject(param.getInputStream());
        }
        ConvertVariant.convertVariant(param, 17, -1,
                                      arguments[i].position);
        args[i + (isJavaCall ? 1 : 0)] = param.getObject();
      }
    }
    // now pop 'em all
    ctx.dropVariants(arguments.length);

    return true;
  }

  /**
   * While no method is cached, paramTypes is refreshed from each value, so the next lookup uses
   * the runtime types.
   */
  private final void evaluateArguments(EvalContext ctx) {
    for (int i = 0; i < arguments.length; i++) {
      arguments[i].evaluate(ctx);
      // compileWith has already called resolveMethod, so here either method is set or
      // cachedParamTypes holds the saved types.
      if (method == null) {
        if (!ctx.current.isNull())
          paramTypes[i] = (byte) ctx.current.getType();
        else
          // a null value carries no type, so use the saved one
          paramTypes[i] = cachedParamTypes[i];
      }
      ctx.pushVariant();
    }
  }

  /**
   * Looks up the method unless it is cached. Uncacheable methods keep a copy
   * of the argument types instead.
   */
  private final Method resolveMethod(EvalContext ctx) {
    if (method != null)
      return method;
    Method temp = ctx.sqlHelp.getMethod(ctx.connection, this.columnName.toString(),
                                    true, paramTypes);
    if (temp == null) {
      QueryError.throwMethodNotFound(position, columnName);
    }

    // if the function is not cacheable, the method is looked up again each time
    if ( (paramTypes[arguments.length + 1] & 2) != 0) {
      // The copy keeps the compile-time types, including the return type and flag slots.
      cachedParamTypes = new byte[paramTypes.length];
      for (int i = 0; i < paramTypes.length; i++)
        cachedParamTypes[i] = paramTypes[i];
    }
    else {
      method = temp;
    }

    return temp;
  }

  /**
   * The type comes from the return-type slot. The subtype is unknown, and type 18 is reported as
   * 12.
   */
  private final void setResultType(CompileContext ctx, int typeCode) {
    ctx.current.setTypeCode(typeCode, super.flags);
    ctx.current.subType = -1;
    switch (ctx.current.typeCode) {
    case 18:
      ctx.current.typeCode = 12;
      break;
    default:
      break;
    }
  }

  /**
   * Each output argument must have a value holder. It gets a one-element array of the declared
   * parameter's component type, and the method writes into that array.
   */
  private final void prepareOutputArrays(Method method) {
    Class[] params = null;

    for (int i = 0; i < arguments.length; ++i) {
      byte dynamicType = paramTypes[i];
      if (dynamicType < 0) {
        boolean isJavaCall =
            (paramTypes[paramTypes.length - 1] & 1) != 0;
        ValueExpr dynamicHolder = arguments[i].getValueHolder();
        if (dynamicHolder == null)
          QueryError.throwNotOutputParameter(arguments[i].position);
        if (outArgs == null)
          outArgs = new Object[arguments.length];
        // make sure there is an output array for the arg
        if (outArgs[i] == null) {
          if (params == null)
            params = method.getParameterTypes();
          Class clazz =
              params[i + (isJavaCall ? 1 : 0)].getComponentType();
          outArgs[i] = Array.newInstance(clazz, 1);
        }
        dynamicHolder.setMode( -dynamicType, true);
      }
      else {
        ValueExpr in_dynamicHolder =
            arguments[i].getValueHolder();
        // some args don't get substituted ValueExprs
        if (in_dynamicHolder != null)
          in_dynamicHolder.setDefaultType(dynamicType);
      }
    }
  }

  /**
   * Compiles each argument and records its type while no method is cached, merging argument types
   * into the flags set by compileWith.
   */
  private final void bindArgs(CompileContext ctx) {
    if (paramTypes == null)
      paramTypes =
          new byte[arguments.length + 2];
    for (int i = 0; i < arguments.length; ++i) {
      arguments[i] =
          arguments[i].compileWith(ctx, -6);
      if (method == null)
        paramTypes[i] = (byte) ctx.current.typeCode;
      flags = TypeInfo.mergeTypes(flags, ctx.current.typeWord);
    }
  }

  void setIndex(int endIndex) {
    Expr.releaseAll(arguments, endIndex);
  }

  void setCacheable(boolean isCacheable) {
    cacheable = isCacheable;
  }

  Expr compileWith(CompileContext ctx, int mode) {
    if (super.tableName != null || super.schemaName != null) {
      QueryError.throwIllegalSchemaCatalog(position);
    }

    // Reset here because bindArgs merges the argument types into it.
    flags = 268435456;
    bindArgs(ctx);
    // bindArgs must run first so that the lookup sees the argument types.
    prepareOutputArrays(resolveMethod(ctx.context));
    setResultType(ctx, paramTypes[arguments.length]);
    return this;
  }

  MethodCallExpr(int position, InternedString _constraint_name,
                 InternedString _tableName, InternedString columnName, InternedString letName,
                 ExprList exprList) {
    super(position, _constraint_name, _tableName, columnName, letName);
    this.arguments = ExprList.toExprArray(exprList);
    cacheable = true;
  }
}
