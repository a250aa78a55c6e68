/*
 * Lets a caller look up and call the methods of AggregateDataSetFunctionsLoaderImpl by an integer
 * index instead of through reflection, using the FastClass base that Guice bundles from cglib. The
 * getIndex overloads turn either a JVM method signature string, or a method name plus its
 * parameter classes, into an index from 0 to 9. invoke then switches on that same index to make a
 * direct call on the target object, and newInstance does the same for the no-argument constructor
 * at index 0. The index tables in getIndex and the switch cases in invoke must stay in step,
 * because a caller feeds the result of one straight into the other.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class AggregateDataSetFunctionsLoaderImpl$$FastClassByGuice$$881f51cc extends $FastClass {
  public AggregateDataSetFunctionsLoaderImpl$$FastClassByGuice$$881f51cc(final Class type) {
    super(type);
  }

  /**
   * Switches on the hash of the signature string first, then confirms with equals, since different
   * strings can share a hash; for example "wait(J)V" yields 2, and any signature not listed falls
   * through to -1.
   */
  public int getIndex(final $Signature signature) {
    final String s = signature.toString();
    switch (s.hashCode()) {
      case -1725733088: {
        if (s.equals("getClass()Ljava/lang/Class;")) {
          return 7;
        }
        break;
      }
      case -1026001249: {
        if (s.equals("wait(JI)V")) {
          return 1;
        }
        break;
      }
      case 243996900: {
        if (s.equals("wait(J)V")) {
          return 2;
        }
        break;
      }
      case 946854621: {
        if (s.equals("notifyAll()V")) {
          return 9;
        }
        break;
      }
      case 1116248544: {
        if (s.equals("wait()V")) {
          return 3;
        }
        break;
      }
      case 1399896310: {
        if (s.equals("getAggregateDataSetFunctions(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/aggregation/service/internal/AggregateDataSetFunctions;")) {
          return 0;
        }
        break;
      }
      case 1826985398: {
        if (s.equals("equals(Ljava/lang/Object;)Z")) {
          return 4;
        }
        break;
      }
      case 1902039948: {
        if (s.equals("notify()V")) {
          return 8;
        }
        break;
      }
      case 1913648695: {
        if (s.equals("toString()Ljava/lang/String;")) {
          return 5;
        }
        break;
      }
      case 1984935277: {
        if (s.equals("hashCode()I")) {
          return 6;
        }
        break;
      }
    }
    return -1;
  }

  /**
   * Matches by name, then by parameter count, then by each parameter class name, so the three wait
   * overloads map to 3, 2 and 1 for no parameters, (long) and (long, int); any mismatch in name,
   * count or type yields -1.
   */
  public int getIndex(final String s, final Class[] array) {
    switch (s.hashCode()) {
      case -1776922004: {
        if (s.equals("toString")) {
          switch (array.length) {
            case 0: {
              return 5;
            }
          }
        }
        break;
      }
      case -1295482945: {
        if (s.equals("equals")) {
          switch (array.length) {
            case 1: {
              if (array[0].getName().equals("java.lang.Object")) {
                return 4;
              }
              break;
            }
          }
        }
        break;
      }
      case -1039689911: {
        if (s.equals("notify")) {
          switch (array.length) {
            case 0: {
              return 8;
            }
          }
        }
        break;
      }
      case 3641717: {
        if (s.equals("wait")) {
          switch (array.length) {
            case 0: {
              return 3;
            }
            case 1: {
              // Primitive parameter types are compared by their class names, such as "long" and
              // "int".
              if (array[0].getName().equals("long")) {
                return 2;
              }
              break;
            }
            case 2: {
              if (array[0].getName().equals("long") && array[1].getName().equals("int")) {
                return 1;
              }
              break;
            }
          }
        }
        break;
      }
      case 147696667: {
        if (s.equals("hashCode")) {
          switch (array.length) {
            case 0: {
              return 6;
            }
          }
        }
        break;
      }
      case 390844236: {
        if (s.equals("getAggregateDataSetFunctions")) {
          switch (array.length) {
            case 3: {
              if (array[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && array[1].getName().equals("java.lang.String") && array[2].getName().equals("java.lang.String")) {
                return 0;
              }
              break;
            }
          }
        }
        break;
      }
      case 1902066072: {
        if (s.equals("notifyAll")) {
          switch (array.length) {
            case 0: {
              return 9;
            }
          }
        }
        break;
      }
      case 1950568386: {
        if (s.equals("getClass")) {
          switch (array.length) {
            case 0: {
              return 7;
            }
          }
        }
        break;
      }
    }
    return -1;
  }

  /**
   * Constructor lookup knows only the empty parameter list, at index 0, which matches the single
   * case in newInstance.
   */
  public int getIndex(final Class[] array) {
    switch (array.length) {
      case 0: {
        return 0;
      }
    }
    return -1;
  }

  public Object invoke(final int n, final Object o, final Object[] array) throws InvocationTargetException {
    // The cast sits outside the try, so a target of another type throws ClassCastException
    // directly rather than being wrapped.
    final AggregateDataSetFunctionsLoaderImpl aggregateDataSetFunctionsLoaderImpl = (AggregateDataSetFunctionsLoaderImpl)o;
    try {
      switch (n) {
        case 0: {
          return aggregateDataSetFunctionsLoaderImpl.getAggregateDataSetFunctions((PublicAPI)array[0], (String)array[1], (String)array[2]);
        }
        case 1: {
          // Primitive arguments arrive boxed and are unboxed through Number; the primitive results
          // of equals and hashCode are boxed again before they are returned.
          aggregateDataSetFunctionsLoaderImpl.wait(((Number)array[0]).longValue(), ((Number)array[1]).intValue());
          return null;
        }
        case 2: {
          aggregateDataSetFunctionsLoaderImpl.wait(((Number)array[0]).longValue());
          return null;
        }
        case 3: {
          aggregateDataSetFunctionsLoaderImpl.wait();
          return null;
        }
        case 4: {
          final boolean b = aggregateDataSetFunctionsLoaderImpl.equals(array[0]);
          return new Boolean(b);
        }
        case 5: {
          return aggregateDataSetFunctionsLoaderImpl.toString();
        }
        case 6: {
          final int hashCode = aggregateDataSetFunctionsLoaderImpl.hashCode();
          return new Integer(hashCode);
        }
        case 7: {
          return aggregateDataSetFunctionsLoaderImpl.getClass();
        }
        case 8: {
          aggregateDataSetFunctionsLoaderImpl.notify();
          return null;
        }
        case 9: {
          aggregateDataSetFunctionsLoaderImpl.notifyAll();
          return null;
        }
      }
    }
    catch (Throwable t) {
      // Anything thrown inside the try, by the called method or by an argument cast, is wrapped in
      // InvocationTargetException.
      throw new InvocationTargetException(t);
    }
    // Reached only for an index outside 0 to 9.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * The argument array is never read, since the only known constructor takes no arguments.
   */
  public Object newInstance(final int n, final Object[] array) throws InvocationTargetException {
    try {
      switch (n) {
        case 0: {
          return new AggregateDataSetFunctionsLoaderImpl();
        }
      }
    }
    catch (Throwable t) {
      throw new InvocationTargetException(t);
    }
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * Highest index that getIndex returns and invoke accepts, so valid indexes run from 0 to 9.
   */
  public int getMaxIndex() {
    return 9;
  }
}
