package org.dallarel.iview.graphic;

import android.util.Log;

/**
 * des 단순한 자체 사분트리 구현
 */
final class SimpleQuadtree {

    /**
     * Each node covers boundsX, boundsY, boundsWidth, boundsHeight, with y increasing toward the
     * south half. Children are created lazily, so any of the four may be null even while divided
     * is true.
     */
    private SimpleQuadtree northWest = null; // 또는 null
    private SimpleQuadtree northEast = null; // 또는 null
    private SimpleQuadtree southWest = null; // 또는 null
    private SimpleQuadtree southEast = null; // 또는 null
    /**
     * Holds items[0..itemCount). An undivided node keeps every object here. A divided node keeps
     * only objects whose MBR crosses one of its midlines.
     */
    private ShapeObject[] items = null;
    private int itemCount = 0;
    private boolean divided = false;
    private int capacity = 30;
    private int totalCount = 0; // 서브트리와 구성원 아이템 모두를 포함한다.
    private float boundsX = 0;
    private float boundsY = 0;
    private float boundsWidth = 0;
    private float boundsHeight = 0;
    private final SimpleRectangle visibleBounds = new SimpleRectangle();
    private boolean visibleBoundsValid = false;  // 참인 경우 visibleBounds가 계산되어 있다.
    private static boolean skipChecks = true;   // 참인 경우 삽입/제거 시 존재 검사를 건너뛴다.

    /**
     * Used for child nodes. It still sets the fixed root bounds, and insertInto overwrites them
     * right after creating the child.
     */
    private SimpleQuadtree( int capacity ) {
        this( capacity, null );
    }

    /**
     * capacity is the subtree count at which an undivided node splits. With capacity 30, the 30th
     * insertion triggers the split. The root starts as the square from (-10000,-10000) to
     * (10000,10000).
     */
    SimpleQuadtree( int capacity, SimpleRectangle bounds ) {
        this.capacity = capacity;
        // 매개변수와 상관없이 경계 사각형은 고정되어 있다.
        this.boundsX = -10000;
        this.boundsY = -10000;
        this.boundsWidth = 20000;
        this.boundsHeight = 20000;
    }

    /**
     * Shallow copy: the new node shares the original's child nodes and its items array.
     * growToContain relies on this to push the root's whole content one level down before
     * reassigning the root's own fields.
     */
    private SimpleQuadtree( SimpleQuadtree original ) {
        this.northWest = original.northWest;
        this.northEast = original.northEast;
        this.southWest = original.southWest;
        this.southEast = original.southEast;
        this.items = original.items;
        this.divided = original.divided;
        this.capacity = original.capacity;
        this.totalCount = original.totalCount;
        this.itemCount = original.itemCount;
        this.boundsX = original.boundsX;
        this.boundsY = original.boundsY;
        this.boundsWidth = original.boundsWidth;
        this.boundsHeight = original.boundsHeight;
        // Forces the copy to rebuild its cached visible bounds on first use.
        this.visibleBoundsValid = false;
        visibleBounds.reshape( original.visibleBounds.x, original.visibleBounds.y,
                original.visibleBounds.width, original.visibleBounds.height );
    }

    /**
     * des 이 사분트리에 오브젝트를 삽입한다.
     */
    final void insert( ShapeObject object ) { // 적절한 노드/서브트리루트를 찾는다.

        // The MBR is read once here and used for routing. The object must report the same MBR when
        // it is later removed, or the search follows a different path.
        SimpleRectangle mbr = object.getMBR( null ); // 개체의 MBR
        // skipChecks is static and starts true, so by default no duplicate check runs and the same
        // object inserted twice is stored twice.
        if( ! skipChecks ) {
            SimpleQuadtree sq = findNode( object, mbr );
            if( sq != null ) // 이것에 대한 체크는 복제 항목을 추가하는 것을 제한한다.
                throw new RuntimeException( "Quadtree.add: " + object + " [" + mbr + "] Already in quadtree" );
        }

        // 성장한 서브트리루트 범위가 필요하다.
        boolean outside = ! ( mbr.x >= boundsX && ( mbr.x + mbr.width ) <= ( boundsX + boundsWidth )
                && mbr.y >= boundsY && ( mbr.y + mbr.height ) <= ( boundsY + boundsHeight ) );

        // Only an MBR not fully inside the current bounds changes them. An MBR touching an edge
        // counts as inside.
        if( outside ) {
            // An undivided node has no children whose bounds depend on its own, so it can simply
            // stretch. Example: x bounds -10000..10000 and an MBR at x 12000, width 500 give
            // boundsWidth 22500, ending at 12500.
            if( ! divided ) {
                // An MBR with zero width or height, such as a flat line, stretches them too.
                float minx = Math.min( boundsX, mbr.x );
                float maxx = Math.max( boundsX + boundsWidth, mbr.x + mbr.width );
                float miny = Math.min( boundsY, mbr.y );
                float maxy = Math.max( boundsY + boundsHeight, mbr.y + mbr.height );
                boundsX = minx;
                boundsY = miny;
                boundsWidth = ( maxx - minx );
                boundsHeight = ( maxy - miny );
            } else { // 이 트리는 서브트리로 나누어진다.
                // A divided node cannot stretch without moving its children. Instead it doubles
                // outward, keeping the old area as one quadrant, until the corner is inside.
                growToContain( mbr.x, mbr.y ); // 이 위치가 포함될 수 있도록, 현재 서브트리루트 범위를 확장한다.
                // Both corners are needed, because growing toward one corner may still leave the
                // opposite corner outside.
                growToContain( mbr.x + mbr.width, mbr.y + mbr.height ); // 반대쪽 모서리가 포함될 수 있도록, 현재 서브트리 루트 범위를 확장한다.
            }
        }
        insertInto( object, mbr );

    }

    /**
     * Runs no per-object test; it is used only once a node's whole area lies inside the query
     * rectangle. It visits this node's own items first, then NW, NE, SW, SE.
     */
    private void processAll( ShapeProcessing sp, Object arg ) {
        for( int i = 0; i < itemCount; i++ )
            sp.proceed( items[ i ], arg );
        if( northWest != null ) northWest.processAll( sp, arg );
        if( northEast != null ) northEast.processAll( sp, arg );
        if( southWest != null ) southWest.processAll( sp, arg );
        if( southEast != null ) southEast.processAll( sp, arg );
    }

    /**
     * des 뷰 사각형으로 완전히 포함된 모든 오브젝트를 처리한다.
     * 각각에 대해, 제공된 '프로세서'가 호출된다.
     */
    final void processInside( SimpleRectangle world, SimpleRectangle screen,
                        ShapeProcessing sp, Object arg, Transform2D xForm ) {
        // 이 영역이 뷰 사각형 안에 완전히 들어가면 이 영역 또는 그 서브트리의 모든 개체가 선택된다.
        if( fullyInside( world ) ) {
            // Every object in the subtree is passed on without calling inside().
            processAll( sp, arg );
            return;
        }

        // overlaps() uses inclusive edges, so a node that only touches the query rectangle is
        // still searched.
        if( overlaps( world ) ) {
            // 이 노드의 모든 오브젝트 테스트
            if( itemCount > 0 ) {
                for( int i = 0; i < itemCount; i++ ) {
                    ShapeObject object = items[ i ];
                    if( object.inside( world, screen, xForm ) ) // 뷰 사각형에 포함되는지 검사
                        sp.proceed( object, arg );
                }
            }

            // 서브-트리 검색
            if( northWest != null ) northWest.processInside( world, screen, sp, arg, xForm );
            if( northEast != null ) northEast.processInside( world, screen, sp, arg, xForm );
            if( southWest != null ) southWest.processInside( world, screen, sp, arg, xForm );
            if( southEast != null ) southEast.processInside( world, screen, sp, arg, xForm );
        }
    }

    /**
     * des 뷰 사각형과 교차하는 모든 오브젝트를 처리한다.
     * 각각에 대해, 제공된 '프로세서'가 호출된다.
     */
    final void processIntersecting( SimpleRectangle world, SimpleRectangle screen,
                                    ShapeProcessing sp, Object arg, Transform2D xForm ) {

        // 이 영역이 뷰 사각형 안에 완전히 들어가면 이 영역 또는 그 서브트리의 모든 객체가 선택된다.
        if( fullyInside( world ) ) {
            // Same shortcut as processInside: objects are passed on without calling intersects().
            processAll( sp, arg );
            return;
        }

        if( overlaps( world ) ) {
            // 이 노드의 모든 개체 검사
            if( itemCount > 0 ) {
                for( int i = 0; i < itemCount; i++ ) {
                    ShapeObject object = items[ i ];
                    if( object.intersects( world, screen, xForm ) ) // 뷰 사각형과 교차하는지 검사
                        sp.proceed( object, arg );
                }
            }

            // 서브-트리 검색
            if( northWest != null ) northWest.processIntersecting( world, screen, sp, arg, xForm );
            if( northEast != null ) northEast.processIntersecting( world, screen, sp, arg, xForm );
            if( southWest != null ) southWest.processIntersecting( world, screen, sp, arg, xForm );
            if( southEast != null ) southEast.processIntersecting( world, screen, sp, arg, xForm );
        }
    }


    /**
     * Same walk as processAll, filtered by getZoomable().
     */
    private void processAllZoomable( ShapeProcessing sp, Object arg ) {
        for( int i = 0; i < itemCount; i++ ) {
            ShapeObject object = items[ i ];
            if( object.getZoomable() )
                sp.proceed( object, arg );
        }
        if( northWest != null ) northWest.processAllZoomable( sp, arg );
        if( northEast != null ) northEast.processAllZoomable( sp, arg );
        if( southWest != null ) southWest.processAllZoomable( sp, arg );
        if( southEast != null ) southEast.processAllZoomable( sp, arg );
    }

    /**
     * 뷰 사각형으로 완전히 포함되어 있는 모든 zoomable 오브젝트들을 처리한다.
     * 각각에 대해, 제공된 '프로세서'가 호출된다.
     */
    final void processInsideZoomable( SimpleRectangle world, SimpleRectangle screen,
                                      ShapeProcessing sp, Object arg, Transform2D xForm ) {
        // 이 영역이 뷰 사각형 안에 완전히 들어가면 이 지역 또는 이것의 서브트리의 모든 zoomable 오브젝트가 선택된다.
        if( fullyInside( world ) ) {
            processAllZoomable( sp, arg );
            return;
        }

        if( overlaps( world ) ) {
            // 이 노드의 모든 객체 시험.
            if( itemCount > 0 ) {
                for( int i = 0; i < itemCount; i++ ) {
                    ShapeObject object = items[ i ];
                    if( object.getZoomable() && object.inside( world, screen, xForm ) ) // 뷰 사각형에 포함되는지 검사
                        sp.proceed( object, arg );
                }
            }

            // 서브-트리 검색
            if( northWest != null ) northWest.processInsideZoomable( world, screen, sp, arg, xForm );
            if( northEast != null ) northEast.processInsideZoomable( world, screen, sp, arg, xForm );
            if( southWest != null ) southWest.processInsideZoomable( world, screen, sp, arg, xForm );
            if( southEast != null ) southEast.processInsideZoomable( world, screen, sp, arg, xForm );
        }
    }

    /**
     * des 뷰 사각형과 교차하는 모든 줌 가능한 객체를 처리한다.
     * 각각에 대해, 제공된 '프로세서'가 호출된다.
     */
    final void processIntersectingZoomable( SimpleRectangle world, SimpleRectangle screen,
                                            ShapeProcessing sp, Object arg, Transform2D xForm ) {
        // 이 영역이 뷰 사각형 안에 완전히 들어가면 이 지역 또는 이것의 서브트리의 모든 zoomable 오브젝트가 선택된다.
        if( fullyInside( world ) ) {
            processAllZoomable( sp, arg );
            return;
        }

        if( overlaps( world ) ) {
            // 이 노드의 모든 객체 시험.
            if( itemCount > 0 ) {
                for( int i = 0; i < itemCount; i++ ) {
                    ShapeObject object = items[ i ];
                    if( object.getZoomable() && object.intersects( world, screen, xForm ) ) // 뷰 사각형과 교차하는지 검사
                        sp.proceed( object, arg );
                }
            }

            // 서브-트리 검색
            if( northWest != null ) northWest.processIntersectingZoomable( world, screen, sp, arg, xForm );
            if( northEast != null ) northEast.processIntersectingZoomable( world, screen, sp, arg, xForm );
            if( southWest != null ) southWest.processIntersectingZoomable( world, screen, sp, arg, xForm );
            if( southEast != null ) southEast.processIntersectingZoomable( world, screen, sp, arg, xForm );
        }
    }

    /**
     * Widens viewRect in place by the MBRs of the visible zoomable objects in this subtree. The
     * strict comparisons mean a node sharing an edge with viewRect is still examined. The early
     * return skips the children as well.
     */
    final void unionVisibleBounds( SimpleRectangle viewRect ) {
        // 이 영역이 viewRect 안에 완전히 들어가면 더할 것이 없다.
        if( boundsX > viewRect.x && boundsY > viewRect.y
                && ( boundsX + boundsWidth ) < ( viewRect.x + viewRect.width )
                && ( boundsY + boundsHeight ) < ( viewRect.y + viewRect.height ) )
            return;
        // The per-node result is cached in visibleBounds, and false means it must be rebuilt.
        // Every change to items resets the flag to false.
        if( ! visibleBoundsValid ) {
            visibleBounds.reshape( 0, 0, 0, 0 );
            for( int i = 0; i < itemCount; i++ ) {
                ShapeObject object = items[ i ];
                if( object.getZoomable() )
                    if( object.isVisible() ) {
                        SimpleRectangle mbr = object.getMBR( null );
                        if( visibleBounds.isEmpty() ) visibleBounds.reshape( mbr.x, mbr.y, mbr.width, mbr.height );
                        else
                            visibleBounds.add( mbr );
                    }
            }
            visibleBoundsValid = true;
        }
        if( viewRect.isEmpty() ) viewRect.reshape( visibleBounds.x, visibleBounds.y, visibleBounds.width, visibleBounds.height );
        else
            viewRect.add( visibleBounds );
        if( northWest != null ) northWest.unionVisibleBounds( viewRect );
        if( northEast != null ) northEast.unionVisibleBounds( viewRect );
        if( southWest != null ) southWest.unionVisibleBounds( viewRect );
        if( southEast != null ) southEast.unionVisibleBounds( viewRect );
    }

    /**
     * Identity comparison: an equal but distinct object is not found.
     */
    private boolean containsLocal( ShapeObject object ) {
        if( items == null ) return false;
        for( int i = 0; i < itemCount; i++ ) {
            if( object == items[ i ] ) { // 물체는 같은 것
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds, including any growth, are kept; only the contents and children are dropped.
     */
    final void clear() {
        items = null;  // 재사용 시 새 ShapeObject[]이 만들어진다.
        visibleBoundsValid = false;
        itemCount = 0;
        southWest = southEast = northWest = northEast = null;
    }

    /**
     * The first allocation takes at least capacity slots. Later growth doubles the array or jumps
     * straight to neededCapacity. Example: length 30 and needed 31 gives 60; length 1 and needed 5
     * gives 5.
     */
    private void ensureCapacity( int neededCapacity ) {
        if( items == null ) {   // ensure that some have been initially set...
            items = new ShapeObject[ Math.max( capacity, neededCapacity ) ]; // create empty array
        } else {
            int currentCapacity = items.length;
            if( neededCapacity > currentCapacity ) {    // 증대할 필요가 있다.
                ShapeObject[] originalItems = items;  // keep current item assignments
                if( ( currentCapacity = ( currentCapacity << 1 ) ) < neededCapacity )
                    currentCapacity = neededCapacity;
                items = new ShapeObject[ currentCapacity ]; // create new storage array (twice the original size, or the needed size)
                System.arraycopy( originalItems, 0, items, 0, itemCount );  // 확대된 항목 저장된 어레이로 복사
            }
        }
    }

    /**
     * Codes match childAt: 6 north west, 5 north east, 10 south west, 9 south east. A point on the
     * vertical midline counts as east, and a point on the horizontal midline goes to 9 or 10.
     */
    private int quadrantOf( SimplePoint coord ) { // 이 점의 사분면을 반환한다(5, 6, 9, 10 또는 0xFFFF).
        // this quadrant bounds degenerate?
        if( boundsWidth <= 0.00001f || boundsHeight <= 0.00001f ) return 0xFFFF; // no children
        // test splits
        boolean west = ! ( coord.x >= ( boundsX + ( boundsWidth / 2 ) ) );
        boolean north = coord.y < ( boundsY + ( boundsHeight / 2 ) );
        int quadrant = west ? ( north ? 6 : 10 ) : ( north ? 5 : 9 );
        return quadrant;
    }

    /**
     * Example with node x 0..100, so midline 50. An MBR at x 40, width 10 ends on 50 and is west.
     * Width 11 crosses the midline and yields 0xFFFF. An MBR starting at x 50 is east. Only the
     * midlines are tested, not the node edges.
     */
    private int quadrantOf( SimpleRectangle bounds ) { // returns quadrant this bounds fits precisely into (5, 6, 9, 10), or 0xFFFF
        // this quadrant bounds degenerate?
        if( boundsWidth <= 0.00001f || boundsHeight <= 0.00001f ) return 0xFFFF; // no children
        // test splits
        float boundsMidWidth = boundsX + ( boundsWidth / 2 );
        boolean west = bounds.x < boundsMidWidth;
        if( west ) { // does bounds go from west into east?
            if( ( bounds.x + bounds.width ) > boundsMidWidth ) // does not all fit in same quadrant
                return 0xFFFF;
        }
        float boundsMidHeight = boundsY + ( boundsHeight / 2 );
        boolean north = bounds.y < boundsMidHeight;
        if( north ) { // does bounds go from north into south?
            if( ( bounds.y + bounds.height ) > boundsMidHeight )
                return 0xFFFF; // does not entirely fit in any quadrant
        }
        int quadrant = west ? ( north ? 6 : 10 ) : ( north ? 5 : 9 );
        return quadrant;
    }

    /**
     * 0xFFFF and any other code give null, which callers treat as no child to descend into.
     */
    private SimpleQuadtree childAt( int quadrant ) {
        switch( quadrant ) {
            case 5: // north east
                return northEast;
            case 6: // north west
                return northWest;
            case 9: // south east
                return southEast;
            case 10: // south west
                return southWest;
            default:
                return null;
        }
    }

    /**
     * insert calls this only on a divided node. Example for case 5: bounds -10000..10000 on both
     * axes and point (5000,-25000). One pass sets boundsY to -30000 and both sizes to 40000. The
     * new midlines are x 10000 and y -10000, so the old area becomes southWest.
     */
    private void growToContain( float px, float py ) {  // (px,py)가 포함되도록 루트 범위를 키운다.
        // 이 위치가 포함될 수 있는 경우, 범위 성장이 필요하지 않다.
        if( containsPoint( px, py ) )
            return;

        // 기존 데이터 항목을 보존하면서 새 지점이 들어갈 때까지 트리를 키운다.
        boolean north = ! ( boundsY < py );
        boolean west = ! ( boundsX < px );
        int quadrant = west ? ( north ? 6 : 10 ) : ( north ? 5 : 9 );

        // 기존 '항목'은 원래의 트리에서 새로운 하위 노드로 이동된다.
        ShapeObject[] originalItems = items;
        int originalItemCount = itemCount;
        items = null;
        visibleBoundsValid = false;
        boolean first = true;
        itemCount = 0;

        switch( quadrant ) {
            case 5: // 북동
                while( ! containsPoint( px, py ) ) {
                    // Each pass pushes this node's content one level down. The copy takes the
                    // children and totalCount, then this node doubles and keeps only the copy as a
                    // child. totalCount stays right because the subtree holds the same objects.
                    SimpleQuadtree qtd = new SimpleQuadtree( this );
                    if( first ) {
                        first = false;
                        qtd.items = originalItems;    // 원래 항목은 첫 번째 하위 노드로만 옮겨진다.
                        qtd.itemCount = originalItemCount;
                    } else {
                        qtd.items = null;
                        qtd.itemCount = 0;
                    } // reset for divide below
                    // The copy keeps the pre-doubling bounds, which equal the quadrant it occupies
                    // in the doubled node.
                    qtd.boundsX = boundsX;
                    qtd.boundsY = boundsY;
                    qtd.boundsWidth = boundsWidth;
                    qtd.boundsHeight = boundsHeight;

                    // Keeps boundsX and moves boundsY up by one height, so the old area becomes
                    // the south west quadrant.
                    boundsY -= boundsHeight;
                    boundsWidth *= 2;
                    boundsHeight *= 2;

                    // reset quadrants
                    northWest = null;
                    northEast = null;
                    southWest = qtd;
                    southEast = null;
                }
                break;
            case 6: // 북서
                while( ! containsPoint(px, py ) ) {
                    SimpleQuadtree qtd = new SimpleQuadtree( this );
                    if( first ) {
                        first = false;
                        qtd.items = originalItems;
                        qtd.itemCount = originalItemCount;
                    } else {
                        qtd.items = null;
                        qtd.itemCount = 0;
                    } // reset for divide below
                    qtd.boundsX = boundsX;
                    qtd.boundsY = boundsY;
                    qtd.boundsWidth = boundsWidth;
                    qtd.boundsHeight = boundsHeight;

                    // Shifts both origins, so the old area becomes the south east quadrant.
                    boundsX -= boundsWidth;
                    boundsY -= boundsHeight;
                    boundsWidth *= 2;
                    boundsHeight *= 2;

                    // reset quadrants
                    northWest = null;
                    northEast = null;
                    southWest = null;
                    southEast = qtd;
                }
                break;
            case 10: // south west
                while( ! containsPoint(px, py ) ) {
                    SimpleQuadtree qtd = new SimpleQuadtree( this );
                    if( first ) {
                        first = false;
                        qtd.items = originalItems;
                        qtd.itemCount = originalItemCount;
                    } else {
                        qtd.items = null;
                        qtd.itemCount = 0;
                    } // reset for divide below
                    // 이전 트리 데이터를 복사한다.
                    qtd.boundsX = boundsX;
                    qtd.boundsY = boundsY;
                    qtd.boundsWidth = boundsWidth;
                    qtd.boundsHeight = boundsHeight;

                    // Shifts only boundsX, so the old area becomes the north east quadrant.
                    boundsX -= boundsWidth;
                    boundsWidth *= 2;
                    boundsHeight *= 2;

                    // reset quadrants
                    northWest = null;
                    northEast = qtd;
                    southWest = null;
                    southEast = null;
                }
                break;
            default: // 9: south east
                while( ! containsPoint(px, py ) ) {
                    SimpleQuadtree qtd = new SimpleQuadtree( this );
                    if( first ) {
                        first = false;
                        qtd.items = originalItems;
                        qtd.itemCount = originalItemCount;
                    } else {
                        qtd.items = null;
                        qtd.itemCount = 0;
                    } // reset for divide below
                    // copy previous tree data
                    qtd.boundsX = boundsX;
                    qtd.boundsY = boundsY;
                    qtd.boundsWidth = boundsWidth;
                    qtd.boundsHeight = boundsHeight;

                    // Keeps the origin, so the old area becomes the north west quadrant.
                    boundsWidth *= 2;
                    boundsHeight *= 2;

                    // reset quadrants
                    northWest = qtd;
                    northEast = null;
                    southWest = null;
                    southEast = null;
                }
                break;
        }
        // 루트는 이제 분할된 상태이며, 자신의 항목은 비운다.
        divided = true;
        items = null;
        visibleBoundsValid = false;
        itemCount = 0;
    }

    /**
     * Inclusive on all four edges, unlike the strict test in unionVisibleBounds.
     */
    private boolean containsPoint( float x, float y ) {
        return x >= boundsX && x <= ( boundsX + boundsWidth )
                && y >= boundsY && y <= ( boundsY + boundsHeight );
    }

    private boolean overlaps( SimpleRectangle r ) {
        boolean overlaps = boundsX <= ( r.x + r.width )
                && ( boundsX + boundsWidth ) >= r.x
                && boundsY <= ( r.y + r.height )
                && ( boundsY + boundsHeight ) >= r.y;
        return overlaps;
    }

    final void invalidateVisibleBounds() {
        visibleBoundsValid = false;
    }

    /**
     * Inclusive: a node whose edge lies on r's edge counts as inside.
     */
    private boolean fullyInside( SimpleRectangle r ) {
        return boundsX >= r.x && ( boundsX + boundsWidth ) <= ( r.x + r.width )  // inside
                && boundsY >= r.y && ( boundsY + boundsHeight ) <= ( r.y + r.height );
    }

    /**
     * Searches only the child under the cursor, then this node's own items, so objects stored
     * deeper win over straddling objects stored here. Within a node the last stored item is tested
     * first; removeLocal keeps the order.
     */
    final ShapeObject pick( SimplePoint cursor, SimplePoint device, Transform2D xForm ) { // returns null if none found
        Log.d( "SimpleQuadtree", "pick() called." );
        if( ! containsPoint( cursor.x, cursor.y ) ) return null;
        // test subs first
        if( divided ) {
            SimpleQuadtree child = childAt( quadrantOf( cursor ) );
            if( child != null ) {
                ShapeObject so = child.pick( cursor, device, xForm );
                if( so != null ) return so;
            }
        }
        // - if not found? test our own items
        if( items == null || itemCount == 0 ) return null;
        for( int i = itemCount - 1; i >= 0 ; i-- ) {
            ShapeObject so = items[ i ];
            if( so.isVisible() && so.contains( cursor, device, xForm ) )    // 보이고 점을 포함하는가?
                return so;
        }
        return null;
    }

    final ShapeObject pickZoomable( SimplePoint cursor, SimplePoint device, Transform2D xForm ) { // returns null if none found
        if( ! containsPoint( cursor.x, cursor.y ) ) return null;
        // test subs first
        if( divided ) {
            SimpleQuadtree child = childAt( quadrantOf( cursor ) );
            if( child != null ) {
                ShapeObject so = child.pickZoomable( cursor, device, xForm );
                if( so != null ) return so;
            }
        }
        // - if not found? test our own items
        if( items == null || itemCount == 0 ) return null;
        for( int i = itemCount - 1; i >= 0 ; i-- ) {
            ShapeObject so = items[ i ];
            if( so.isVisible() && so.getZoomable() && so.contains( cursor, device, xForm ) )    // 보이고 줌 가능하며 점을 포함하는가?
                return so;
        }
        return null;
    }

    // 다음 메소드들은 호출 측에서 구한 MBR 사각형을 인수로 받는다.
    // 오브젝트를 그 MBR이 들어갈 노드에 삽입한다.
    private void insertInto( ShapeObject object, SimpleRectangle mbr ) {
        // Incremented at every node on the path before routing, so each node's totalCount covers
        // its whole subtree, including the object being placed.
        ++totalCount;    // increment counter of objects in this subtree
        int quadrant = 0;

        // 아직 나눠지지 않았고 용량에 이르렀으며 경계가 퇴화되지 않았다면 분할한다.
        if( totalCount >= capacity && ! divided && ! ( Math.min( boundsWidth, boundsHeight ) <= 0.00001f ) ) {
            divided = true;
            // 기존 항목과 새 항목을 모두 서브트리에 다시 삽입한다.
            if( items == null ) {
                items = new ShapeObject[ 1 ];
                itemCount = 0;
            }
            // The new object joins the local items so that everything is redistributed in one
            // loop.
            items[ itemCount++ ] = object;  // additional item will be inserted also...
            visibleBoundsValid = false;
            int n = itemCount;
            ShapeObject[] objs = items;
            // The old array survives as objs. Objects that straddle a midline go into a fresh
            // array allocated by ensureCapacity.
            items = null;    // 이 노드의 항목 어레이는 새로 구축한다.
            itemCount = 0;
            for( int i = 0; i < n; i++ ) {
                ShapeObject obj = objs[ i ];
                // From here mbr is each redistributed object's own MBR, not the one passed in.
                mbr = obj.getMBR( null );    // create a fresh MBR per insert
                quadrant = quadrantOf( mbr );
                switch( quadrant ) {
                    case 5: // north east
                        if( northEast == null ) {
                            // Children are created only for quadrants that receive an object. With
                            // parent bounds -10000..10000, this child spans x 0..10000 and y
                            // -10000..0.
                            northEast = new SimpleQuadtree( capacity );
                            northEast.boundsX = boundsX + ( boundsWidth / 2 );
                            northEast.boundsY = boundsY;
                            northEast.boundsWidth = ( boundsX + boundsWidth ) - ( boundsX + ( boundsWidth / 2 ) );
                            northEast.boundsHeight = boundsHeight / 2;
                        }
                        // The recursion increments the child's totalCount, and the child splits
                        // too if its count reaches capacity.
                        northEast.insertInto( obj, mbr );
                        break;
                    case 6: // north west
                        if( northWest == null ) {
                            northWest = new SimpleQuadtree( capacity );
                            northWest.boundsX = boundsX;
                            northWest.boundsY = boundsY;
                            northWest.boundsWidth = boundsWidth / 2;
                            northWest.boundsHeight = boundsHeight / 2;
                        }
                        northWest.insertInto( obj, mbr );
                        break;
                    case 9: // south east
                        if( southEast == null ) {
                            southEast = new SimpleQuadtree( capacity );
                            southEast.boundsX = boundsX + ( boundsWidth / 2 );
                            southEast.boundsY = boundsY + ( boundsHeight / 2 );
                            southEast.boundsWidth = ( boundsX + boundsWidth ) - ( boundsX + ( boundsWidth / 2 ) );
                            southEast.boundsHeight = ( boundsY + boundsHeight ) - ( boundsY + ( boundsHeight / 2 ) );
                        }
                        southEast.insertInto( obj, mbr );
                        break;
                    case 10: // south west
                        if( southWest == null ) {
                            southWest = new SimpleQuadtree( capacity );
                            southWest.boundsX = boundsX;
                            southWest.boundsY = boundsY + ( boundsHeight / 2 );
                            southWest.boundsWidth = boundsWidth / 2;
                            southWest.boundsHeight = ( boundsY + boundsHeight ) - ( boundsY + ( boundsHeight / 2 ) );
                        }
                        southWest.insertInto( obj, mbr );
                        break;
                    case 0xFFFF: // stays at this level
                        ensureCapacity( itemCount + 1 );
                        items[ itemCount++ ] = obj;
                        visibleBoundsValid = false;
                        break;
                }
            }
        } else if( ! divided ) {
            // 나누어지지 않은 노드에서는 항목을 이 레벨에 유지한다.
            ensureCapacity( itemCount + 1 );
            items[ itemCount++ ] = object;
            visibleBoundsValid = false;
        } else { // 분할된 노드: 오브젝트가 완전히 들어가는 사분면으로 보내거나, 그런 사분면이 없으면 이 레벨에 유지한다.
            quadrant = quadrantOf( mbr );
            switch( quadrant ) {
                case 5: // north east
                    if( northEast == null ) {
                        northEast = new SimpleQuadtree( capacity );
                        northEast.boundsX = boundsX + ( boundsWidth / 2 );
                        northEast.boundsY = boundsY;
                        northEast.boundsWidth = ( boundsX + boundsWidth) - ( boundsX + ( boundsWidth / 2 ) );
                        northEast.boundsHeight = boundsHeight / 2;
                    }
                    northEast.insertInto( object, mbr );
                    break;
                case 6: // 북서
                    if( northWest == null ) {
                        northWest = new SimpleQuadtree( capacity );
                        northWest.boundsX = boundsX;
                        northWest.boundsY = boundsY;
                        northWest.boundsWidth = boundsWidth / 2;
                        northWest.boundsHeight = boundsHeight / 2;
                    }
                    northWest.insertInto( object, mbr );
                    break;
                case 9: // south east
                    if( southEast == null ) {
                        southEast = new SimpleQuadtree( capacity );
                        southEast.boundsX = boundsX + ( boundsWidth / 2 );
                        southEast.boundsY = boundsY + ( boundsHeight / 2 );
                        southEast.boundsWidth = ( boundsX + boundsWidth) - ( boundsX + ( boundsWidth / 2 ) );
                        southEast.boundsHeight = ( boundsY + boundsHeight ) - ( boundsY + ( boundsHeight / 2 ) );
                    }
                    southEast.insertInto( object, mbr );
                    break;
                case 10: // south west
                    if( southWest == null ) {
                        southWest = new SimpleQuadtree( capacity );
                        southWest.boundsX = boundsX;
                        southWest.boundsY = boundsY + ( boundsHeight / 2 );
                        southWest.boundsWidth = boundsWidth / 2;
                        southWest.boundsHeight = ( boundsY + boundsHeight ) - ( boundsY + ( boundsHeight / 2 ) );
                    }
                    southWest.insertInto( object, mbr );
                    break;
                case 0xFFFF: // stays at this level
                    ensureCapacity( itemCount + 1 );
                    items[ itemCount++ ] = object;
                    visibleBoundsValid = false;
                    break;
            }
        }
    }

    /**
     * des 오브젝트의 MBR로 식별되는 대로, 이 오브젝트를 담고 있는 사분트리의 노드를 반환한다.
     */
    final SimpleQuadtree findNode( ShapeObject object, SimpleRectangle mbr ) { // returns null if not found
        // 이 영역이 물체의 mbr과 겹치지 않으면 찾을 수 없다.
        if( ! overlaps(mbr ) ) {
            return null;
        }
        // 서브트리로 나뉘어져 있지 않다면,쉽게 할 수 있다.
        if( ! divided ) {
            // An undivided node keeps all of its objects locally.
            if( containsLocal( object ) ) return this;
            return null;
        } else { // 나눠지면,서브트리와 하위쪽을 순환적으로 테스트한다...
            // Only the quadrant the MBR fits into is searched. A missing child means the object is
            // absent.
            int quadrant = quadrantOf( mbr );
            SimpleQuadtree child = null;
            switch( quadrant ) {
                case 5: // north east
                    if( northEast == null ) return null;
                    child = northEast.findNode( object, mbr );
                    break;
                case 6: // north west
                    if( northWest == null ) return null;
                    child = northWest.findNode( object, mbr );
                    break;
                case 9: // south east
                    if( southEast == null ) return null;
                    child = southEast.findNode( object, mbr );
                    break;
                case 10: // south west
                    if( southWest == null ) return null;
                    child = southWest.findNode( object, mbr );
                    break;
                case 0xFFFF: // an object at this level?
                    if( containsLocal( object ) ) return this;
                    return null;
                default:
                    return null;
            }
            return child;
        }
    }

    private boolean removeFrom( ShapeObject object, SimpleRectangle mbr ) {
        boolean found = false;
        if( divided ) { // find appropriate quadrant (if possible)
            int quadrant = quadrantOf( mbr );
            switch( quadrant ) {
                case 5: // north east
                    if( northEast != null ) {
                        found = northEast.removeFrom( object, mbr );
                        // An emptied child is dropped so that queries skip it. It is recreated on
                        // the next insert routed there.
                        if( northEast.totalCount == 0 ) northEast = null;
                    }
                    break;
                case 6: // north west
                    if( northWest != null ) {
                        found = northWest.removeFrom( object, mbr );
                        if( northWest.totalCount == 0 ) northWest = null;
                    }
                    break;
                case 9: // south east
                    if( southEast != null ) {
                        found = southEast.removeFrom( object, mbr );
                        if( southEast.totalCount == 0 ) southEast = null;
                    }
                    break;
                case 10: // south west
                    if( southWest != null ) {
                        found = southWest.removeFrom( object, mbr );
                        if( southWest.totalCount == 0 ) southWest = null;
                    }
                    break;
                case 0xFFFF: // an object at this level?
                    if( items == null ) found = false;
                    else found = removeLocal( object );
                    break;
            }
            // 남은 자식 노드가 없으면 'divided' 플래그를 해제한다.
            if( northWest==null && northEast==null && southWest==null && southEast==null )
                divided = false;
        } else { // check within current items
            if( items==null ) found = false;
            else found = removeLocal( object );
        }
        // Decremented only where the object was found, on every node of its path.
        if( found ) --totalCount;    // 이 서브트리 내 아이템의 카운터를 감소시킨다.
        return found;
    }

    /**
     * description 제공된 오브젝트를 제거한다. 관리 노드를 찾기 위해 객체의 MBR을 쿼리한다.
     * 찾지 못한 경우 false를 반환한다(검사가 켜져 있으면 예외를 던진다).
     */
    final boolean remove( ShapeObject object ) { // return true if item found in this tree
        SimpleRectangle mbr = object.getMBR( null );  // 제거하기 전에 mbr을 얻는다.
        // need to find node
        if( skipChecks )
            return removeFrom( object, mbr);
        else {
            SimpleQuadtree sq = findNode( object, mbr );
            if( sq != null )
                return removeFrom( object, mbr );
            else
                throw new RuntimeException("Quadtree.remove: "+object+" ["+mbr+"] not in quadtree");
        }
    }

    private boolean removeLocal( ShapeObject object ) {
        if( items == null ) return false;
        for( int i = 0; i < itemCount; i++ ) {
            if( object == items[ i ] ) {   // same object...
                // 나머지 항목들의 수를 계산한다.
                int left = itemCount - i - 1;
                // 현재 항목'어레이'에서 '오브젝트'를 삭제한다.
                if( left > 0 ) {
                    System.arraycopy( items, i + 1, items, i, left );
                }
                --itemCount;
                items[ itemCount ] = null;   // remove last item (which was duplicated in the move above)
                // 가시 경계를 다시 계산하도록 표시한다.
                visibleBoundsValid = false;
                return true;
            }
        }
        return false;
    }

}
