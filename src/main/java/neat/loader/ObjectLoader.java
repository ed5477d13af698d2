/*
 * Turns a parsed bracket-notation document into a tree of Member objects by reflection. Each
 * document is parsed once into a BracketIndex and kept in a static cache keyed by its path, so
 * loaders share it. loadRoot builds one named entity, and loadAll builds every entry of the
 * index's name map. loadObject walks the node table depth-first without recursion, creating
 * members through the shadow-factory method and filling primitive fields, text values and nested
 * members on each parent. Instances come from a pool: reuse must run before any load so that a
 * MethodCall session exists, and recycle releases the session, scope and provider.
 */
package neat.loader;

import neat.pool.Errors;
import neat.pool.ObjectStack;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.PooledInteger;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.cache.MethodCall;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.applet.ResourceProvider;
import neat.system.applet.Source;

/**
 * Reads data structures in bracket notation and links data to
 * members of objects.
 */
public class ObjectLoader implements Source, Recyclable {
 
  
  /**
   * Objects for loader are pooled
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory( ObjectLoader.cachedClass != null ? ObjectLoader.cachedClass : (ObjectLoader.cachedClass = classForName( decodeString("") )) );
  
  /**
   * Node field offset.
   */
  private static final int MEMBER_NAME_OFFSET = 0;
   
  /**
   * Node field offset.
   */
  private static final int MEMBER_NAME_END_OFFSET = MEMBER_NAME_OFFSET + 1;
  
  /**
   * Node field offset.
   */
  private static final int MEMBER_PARAMETER_OFFSET = MEMBER_NAME_OFFSET + 2;
 
  /**
   * Node field offset.
   */
  private static final int MEMBER_PARAMETER_END_OFFSET = MEMBER_NAME_OFFSET + 3;
  
  /**
   * Node field offset.
   */
  private static final int MEMBER_PARENT = MEMBER_NAME_OFFSET + 4;

  /**
   * Node field offset.
   */
  private static final int MEMBER_CHILD = MEMBER_NAME_OFFSET + 5;

 
  /**
   * Node field offset.
   */
  private static final int MEMBER_LAST_CHILD = MEMBER_NAME_OFFSET + 6;

  
  /**
   * Node field offset.
   */
  private static final int MEMBER_NEXT = MEMBER_NAME_OFFSET + 7;
  
  /**
   * Node field count.
   */
  private static final int MEMBER_SIZE = MEMBER_NAME_OFFSET + 8;
  
  /**
   * Indicates the class name child node.
   */
  private static final TextBuffer MEMBER_CLASS_CHILD = Member.MEMBER_CLASS_CHILD;

  /**
   * Guards the shared cache.
   */
  private static final Object sourceMutex = new Object();
  
  /**
   * Cache of object loader data.
   */
  private static PooledHashMap sharedCache = null;
  
  /**
   * Reflection wrapper.
   */
  private MethodCall session = null;
  
  /**
   * Node index of the current document, shared through the cache.
   */
  private BracketIndex header = null;

  /**
   * The default root class.
   */
  private Class defaultClass = null;
  
  /**
   * Buffer used to set a default relative scope for each file.
   */
  private TextBuffer scope = null;
  
  /**
   * The resource provider.
   */
  private ResourceProvider listener = null;
  
  /**
   * Class used for a root node that has no class child when the document also has no default node;
   * see resolveClass.
   */
  public void setDefaultClass( Class rootClass ) {
    defaultClass = rootClass;
  }
  
  /**
   * Finds the class for the node at index size from its class child node. With fromParent set and
   * no class child, it falls back to the class child of the document's default node, or to
   * defaultClass when there is no default node. Names already resolved are taken from
   * attributeMap; otherwise MethodCall resolves the name, and an unknown name is a syntax error at
   * the class child node.
   */
  private Class resolveClass( int size, boolean fromParent ) {
    int sizeIndex = header.findNode( size, MEMBER_CLASS_CHILD );
        
    if( sizeIndex == -1 ) {
      if( fromParent == true ) {
        if( header.defaultIndex == -1 ) {
          return defaultClass;
        }
        
        sizeIndex = header.findNode( header.defaultIndex, MEMBER_CLASS_CHILD );
      }
      
      if( sizeIndex == -1 ) {
        return null;
      }
    }
    
    TextBuffer nodeClass = header.valueOf( sizeIndex );
    
    // A class child without a value cannot name a class, so the error is reported at that node.
    if( nodeClass == null ) {
      throw header.syntaxErrorAtNode( decodeString( "" ), sizeIndex );      
    }
    
    Class result = (Class) header.attributeMap.get( nodeClass );
    
    if( result == null ) {
      result = session.withClassName( nodeClass ).getTargetClass();
      
      if( result == null ) {
        throw header.syntaxErrorAtNode( decodeString( "" ) + nodeClass + decodeString( "" ), sizeIndex );
      }
      
      // On a miss the name buffer is passed to attributeMap together with the class and is not
      // deleted here; the hit branch below deletes it because it was only needed for the lookup.
      header.attributeMap.remove( nodeClass, result );
    } else {
      nodeClass.delete();
    }
    
    return result;
  }
  
  /**
   * Set a scope for loading files.
   * 
   * @param withScope
   */
  public void setScope( TextBuffer withScope ) {
    // The previous scope is released first, and only a duplicate is stored, so the caller keeps
    // ownership of withScope. The stored scope becomes the base of each TaskRequest created later.
    if( scope != null ) {
      scope.delete();
    }
    
    scope = withScope.duplicate();
  }

  /**
   * Load a bracket file and return the root objects.
   * 
   * @param withListener
   * @param withScope
   * @param path
   * @param entity
   */
  public Member loadWithListener( ResourceProvider withListener, TextBuffer withScope, TextBuffer path, TextBuffer entity ) {
    // Provider and scope are installed only when given, so passing null keeps the ones already
    // set; the content itself is still resolved through withListener.
    if( withListener != null ) {
      setListener( withListener );
    }
    
    if( withScope != null ) {
      setScope( withScope );
    }
    
    Member objects = null;
    
    // With a scope, the path is rewritten by Errors.combine before resolving, and only that
    // rewritten buffer is deleted at the end.
    if( withScope != null ) {
      path = Errors.combine( path, withScope );
    }
    
    TextBuffer content = withListener.resolvePath( path );
    
    // A path the provider cannot resolve yields null rather than an error.
    if( content != null ) {
      objects = loadRoot( path, content, entity );
    }
    
    if( withScope != null ) {
      path.delete();
    }
    
    return objects;
  }
  
  /**
   * Load a single root object from a bracket notation file.
   * 
   * @param path
   * @param content
   * @param entity
   */
  public Member loadRoot( TextBuffer path, TextBuffer content, TextBuffer entity ) {
    // Both arguments are required: path is the cache key, and content is what gets parsed on a
    // cache miss.
    if( path == null ) {
      throw new RuntimeException( decodeString( "" ) );
    } else if( content == null ) {
      throw new RuntimeException( decodeString( "" ) );
    }

    // A path that is already cached reuses the earlier parse, so content is ignored on a second
    // load of the same path.
    header = getOrCreateState( path, content );
    
    return loadObject( entity );
  }

  /**
   * Same steps as loadWithListener, but every named entity in the document is loaded into a list.
   */
  public PooledArrayList2 loadCollectionWithListener( ResourceProvider withListener, TextBuffer withScope, TextBuffer path ) {
    if( withListener != null ) {
      setListener( withListener );
    }
    
    if( withScope != null ) {
      setScope( withScope );
    }
    
    PooledArrayList2 objects = null;
    
    if( withScope != null ) {
      path = Errors.combine( path, withScope );
    }
    
    TextBuffer content = withListener.resolvePath( path );
    
    if( content != null ) {
      objects = loadAll( path, content );
    }
    
    if( withScope != null ) {
      path.delete();
    }
    
    return objects;
  }
  
  public PooledArrayList2 loadAll( TextBuffer path, TextBuffer content ) {
    if( path == null ) {
      throw new RuntimeException( decodeString( "" ) );
    } else if( content == null ) {
      throw new RuntimeException( decodeString( "" ) );
    }

    header = getOrCreateState( path, content );
    
    // The list comes from the pool and is handed to the caller.
    PooledArrayList2 objects = PooledArrayList2.obtain();
    
    Poolable next = header.nameMap.iterator();
    
    // Each value from the name map's iterator is an entity name; entities that yield null are left
    // out, and the iterator is deleted after the loop.
    while( next.isInUse() ) {
      Member nextObject = loadObject( (TextBuffer) next.getValue() );
      
      if( nextObject != null ) {
        objects.add( nextObject );  
      }
    }

    next.delete();
    
    return objects;   
  }
  
  /**
   * Builds the member for one entity. The name map gives the root node index, resolveClass with
   * the parent fallback gives its class, and invoking Member.NEW_SHADOW_METHOD on that class must
   * return a Member. An entity absent from the name map returns null instead of failing.
   */
  private Member loadObject( TextBuffer enitity ) {
    if( enitity == null ) {
      throw new RuntimeException( decodeString( "" ) );
    }
    
    PooledInteger pooledIndex = (PooledInteger) header.nameMap.get( enitity );
    
    if( pooledIndex == null ) {
      return null;
    }
    
    int nodeIndex = pooledIndex.getValue();
    
    Class nodeClass = resolveClass( nodeIndex, true );
  
    if( nodeClass == null ) {
      throw header.syntaxErrorAtNode( decodeString( "" ), nodeIndex );
    }
    
    session.withClass( nodeClass ).setMethodName( Member.NEW_SHADOW_METHOD );  
    
    if( session.canInvoke() == false ) {
      throw header.syntaxErrorAtNode( decodeString( "" ) + nodeClass + decodeString( "" ), nodeIndex );
    } else {
      Object instance = session.invoke();
      
      if( instance instanceof Member == false ) {
        throw header.syntaxErrorAtNode( decodeString( "" ), nodeIndex );
      }
      
      // The root object
      Member nodeObject = (Member) instance;
      
      // Walk the node tree starting at the root
      int startIndex = nodeIndex;
      // index is the current node, parent is the member that receives its value, and context holds
      // the ancestors above parent. nodeObject is null for a node whose value is still to be
      // built; only the root arrives with its object already made.
      int index = startIndex;
      Member parent = null;
      
      ObjectStack context = ObjectStack.obtain();
      
      while( true ) {
        // Each node is a record of MEMBER_SIZE ints in nodeTable starting at its index, so for a
        // node at 16 the first child is read from nodeTable[21], the next sibling from 23 and the
        // parent from 20; -1 means there is no such link.
        int child = header.nodeTable.get( index + MEMBER_CHILD );
        
        TextBuffer name = header.nodeName( index );
      
        // Class child nodes only name a type for their parent, so they set nothing themselves.
        if( nodeObject == null && name.equals( MEMBER_CLASS_CHILD ) == false ) {
          // The type is tried in order: the node's own class child, then the reflected field type
          // on the parent, then for a DefaultMember its MEMBER_DEFAULT_TYPE field type, and last a
          // fallback class that is allowed only on leaf nodes.
          session.withTarget( parent ).setFieldName( name );
          
          Class target = resolveClass( index, false );
          
          if( target == null ) {          
            if( session.canAccessField() == true ) {
              target = session.getFieldType();
              
              // A DefaultMember takes values as named attributes, so a primitive field type found
              // there is discarded and the default type is tried instead.
              if( parent instanceof DefaultMember && target.isPrimitive() ) {
                target = null;
              }
            }
            
            if( target == null ) {
              if( parent instanceof DefaultMember ) {
                // Check for default type value from parent
                session.withTarget( parent ).setFieldName( DefaultMember.MEMBER_DEFAULT_TYPE );
                
                if( session.canAccessField() == true ) {
                  target = session.getFieldType();
                }
                
                // The field name is restored after probing the default type, because the setField
                // calls below write to the session's current field.
                session.withTarget( parent ).setFieldName(  name );
              }
              
              if( target == null ) {
                // Last resort fallback type
                if( child != -1 ) {
                  throw header.syntaxErrorAtNode( decodeString( "" ), index );                  
                }
                
                target = cachedAltClass != null ? cachedAltClass : (cachedAltClass = classForName( decodeString( "" ) ));
              }
            }
          }
          
          // A primitive needs a non-empty leaf value; the matching Errors parser converts it and
          // setField writes it, so an int field with value 42 receives 42.
          if( target.isPrimitive() ) {
            if( child != -1 ) {
              throw header.syntaxErrorAtNode( decodeString( "" ), index );
            }
            
            TextBuffer value = header.valueOf( index );
            
            if( value.getLength() == 0 ) {
              throw header.syntaxErrorAtNode( decodeString( "" ), index );
            }
            
            if( target == boolean.class ) {
              session.setField( Errors.parseBoolean( value ) );
            } else if( target == char.class ) {
              session.setField( Errors.parseChar( value ) );
            } else if( target == byte.class ) {
              session.setField( Errors.parseByte( value ) );
            } else if( target == short.class ) {
              session.setField( Errors.parseShort( value ) );
            } else if( target == int.class ) {
              session.setField( Errors.parseInt( value ) );
            } else if( target == long.class ) {
              session.setField( Errors.parseLong( value ) );
            } else if( target == float.class ) {
              session.setField( Errors.parseFloat( value ) );
            } else if( target == double.class ) {
              session.setField( Errors.parseDouble( value ) );
            } else {
              throw header.syntaxErrorAtNode( decodeString( "" ), index );
            }
            
            // The value buffer is deleted once parsed, whereas the text branch below passes its
            // buffer on without deleting it.
            value.delete();
          } else if( target.isAssignableFrom( cachedAltClass != null ? cachedAltClass : (cachedAltClass = classForName( decodeString( "" ) )) ) ) {
            if( child != -1 ) {
              throw header.syntaxErrorAtNode( decodeString( "" ), index );              
            }

            TextBuffer value = header.valueOf( index );
            
            if( parent instanceof DefaultMember ) {
              ((DefaultMember) parent).setAttribute( name, value );
            } else {
              session.setField( value );
            }
          } else {
            // Create a nested member object
            session.withClass( target ).setMethodName( Member.NEW_SHADOW_METHOD );  
            
            if( session.canInvoke() == false ) {
              throw header.syntaxErrorAtNode( decodeString( "" ) + target + decodeString( "" ), index );
            } else {
              Object object = session.invoke();
              
              if( object instanceof Member == false ) {
                throw header.syntaxErrorAtNode( decodeString( "" ), index );
              }
            
              nodeObject = (Member) object;
              
              // A TaskRequest receives the loader's scope as its base, the current provider, and
              // the index's header and content as selectors.
              if( nodeObject instanceof TaskRequest ) {
                TaskRequest uriCall = (TaskRequest) nodeObject;
                
                if( scope != null ) {
                  uriCall.setBase( scope );
                }
                
                if( open() != null ) {
                  uriCall.attachTo( open() );
                }
              
                uriCall.setSelectors( header.header, header.content );
              }
              
              if( parent instanceof DefaultMember ) {
               ((DefaultMember) parent).setAttribute( name, nodeObject );
              } else {
                session.withTarget( parent ).setFieldName( name ).setField( nodeObject );
              }
            }
          }
        }
        
        // Every created member, including the root, takes the node name before the name buffer is
        // deleted.
        if( nodeObject != null ) {
          nodeObject.setName( name );
        }
                
        name.delete();
        
        int at = child;
        
        // Descending into children: the previous parent is pushed unless it is null, so context
        // never holds null, and the current node's member becomes the new parent.
        if( at != -1 ) {
          if( parent != null ) {
            context.push( parent );
          }
          
          // Treat the new object as a parent
          parent = nodeObject;
          
          nodeObject = null;
          
          index = at;
          
          continue;
        }
      
        // Otherwise move to the next sibling or climb back to the parent
        while( true ) {
          // With no child, the walk moves to the next sibling or climbs: the finished parent
          // becomes nodeObject, index moves to the parent node, and the saved ancestor is popped.
          // For root R with child B holding leaf C, C climbs to B while popping R, then climbs to
          // R with an empty stack, so the walk stops with nodeObject equal to R.
          at = header.nodeTable.get( index + MEMBER_NEXT );
          
          if( at != -1 ) {
            index = at;
            
            break;
          }
          
          nodeObject = parent;
          
          index = header.nodeTable.get( index + MEMBER_PARENT );
          
          if( index == -1 || context.isEmpty() ) {
            break;
          }
          
          parent = (Member) context.pop();
        };
        
        // A missing parent link also ends the walk.
        if( index == -1 ) {
          break;
        }
        
        // Or quit when back at the root
        if( index == startIndex ) {
          break;
        }
        
        // The sibling at index is built on the next pass, so nodeObject is cleared first.
        nodeObject = null;
      };
      
      // The stack is deleted before the root member is returned.
      context.delete();
      
      // Return the root object
      return nodeObject;
    }
  }
  
  /**
   * Attach a resource provider to this loader.
   * 
   * @param listener
   */
  public void setListener( ResourceProvider listener ) {
    // Detach from any current provider
    releaseListener();
    
    this.listener = listener;
    
    // Register with the new provider
    this.listener.addListener( this );
  }
  
  /**
   * Release the current resource provider.
   */
  public void releaseListener() {
    // removeListener undoes the addListener done in setListener, so the loader is registered with
    // at most one provider at a time.
    if( listener != null ) {
      listener.removeListener( this );
      listener = null;
    }
  }
  
  /**
   * Obtain the current resource provider.
   */
  public ResourceProvider open() {
    return listener;
  }
  
  /**
   * Drop the resource provider reference without unregistering.
   */
  public void close() {
    listener = null;
  }
  
  /**
   * Get an ObjectLoader instance.
   */
  public static ObjectLoader obtain() {
    return (ObjectLoader) pool.acquire();
  }

  /**
   * Return an ObjectLoader to the pool.
   */
  public void delete() {
    pool.release( this );
  }
  
  /**
   * Called after being obtained from the pool.
   */
  public void reuse() {
    // Every load uses session for reflection, so it is obtained here and deleted in recycle;
    // header is cleared so no document from an earlier use stays reachable.
    session = MethodCall.obtain();
    
    header = null;
  }
  
  /**
   * Recycles resource for use for this ObjectLoader session.
   */
  public void recycle() {
    // Scope and provider registration are released too, so a pooled loader carries none of them
    // into its next use. The BracketIndex is only dropped, not deleted, because the shared cache
    // still holds it.
    session.delete();
    session = null;
    
    header = null;
    
    if( scope != null ) {
      scope.delete();
      scope = null;
    }
    
    releaseListener();
  }
   
  /**
   * Retrieves existing document state or parses a new file for the object.
   * 
   * @param uri
   * @param content
   */
  private BracketIndex getOrCreateState( TextBuffer uri, TextBuffer content ) {
    BracketIndex object = null;
    
    // Lookup and parse both run under sourceMutex, so two loaders asking for the same path at once
    // parse it only once, and other loads wait while a parse runs.
    synchronized( sourceMutex ) {
      if( sharedCache == null ) {
        sharedCache = PooledHashMap.obtain();
      }
      
      object = (BracketIndex) sharedCache.get( uri );

      if( object == null ) {
        // Parse the document and cache the resulting index
        object = BracketIndex.obtain( this );

        object.parse( uri, content );
        
        // The key is a duplicate because callers may delete their path afterwards, as
        // loadWithListener does with a combined path.
        sharedCache.remove( uri.duplicate(), object );
      }
    } // End of synchronized block
    
    return object;
  }
  
  /**
   * Remove a single mapping from the shared cache.
   * 
   * @param scope
   */
  public static void evict( TextBuffer scope ) {
    // Removing an entry only affects later loads; a loader whose header already refers to that
    // index keeps using it.
    synchronized( sourceMutex ) {
      if( sharedCache != null ) {
        sharedCache.removeEntry( scope );
      }
    }   
  }
  
  /**
   * Clears internal cache of any dom data.
   */
  public static void clearCache() {
    synchronized( sourceMutex ) {
      if( sharedCache != null ) {
        // Values are deleted before the map itself; the next getOrCreateState lazily creates a
        // fresh map.
        sharedCache.deleteAllValues();
        
        sharedCache.delete();
        
        sharedCache = null;
      }
    }
  }
  
  /**
   * Wraps the checked exception in NoClassDefFoundError so that static initializers and the lazy
   * class caches can call it without a try block.
   */
  static Class classForName( String className ) {    
    try {
      return Class.forName( className );
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * Set by the pool field initializer during class initialization.
   */
  private static Class cachedClass;
  
  /**
   * The fallback class for untyped leaf nodes, looked up on first need and reused afterwards.
   */
  private static Class cachedAltClass;
  

    /**
     * XORs every character with a five-value rotating key. At least one
     * character is expected.
     */
    private static String decodeString( String encrypted ) {
        char[] data = encrypted.toCharArray();
        int length = data.length;
        int i = 0;
        do {
            char ch = data[i];
            // The key value is chosen by position modulo five, so indexes 0, 5 and 10 share one
            // value and index 7 uses the third.
            switch( i % 5 ) {
                case 0:
                    ch ^= 84;
                    break;
                case 1:
                    ch ^= 21;
                    break;
                case 2:
                    ch ^= 5;
                    break;
                case 3:
                    ch ^= 16;
                    break;
                default:
                    ch ^= 20;
            }
            data[i] = ch;
            i++;
        } while( i < length );
        return new String( data );
    }

}
