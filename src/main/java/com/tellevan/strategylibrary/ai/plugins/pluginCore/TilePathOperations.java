/*
 * Finds a four-way A* route across a terrain grid from a start tile to a destination tile and
 * returns it as an ordered map of tile locations. PathNode holds the search state for one tile. It
 * sorts in the priority queue by total cost, then by remaining estimate, and equals any other node
 * with the same coordinates, so freshly built neighbour nodes can be matched against queued and
 * closed ones. The cost of entering a tile comes from a movement affinity map, with a secondary
 * map and a water check supplying fallback costs. Two of the overloads also treat tiles that hold
 * certain immobile units as blocked, and the shorter overloads fill in the default fallback costs.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.ESpecs;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PPlayer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.TerrainTile;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.PTerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.TerrainTypeMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.UnitList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;

public class TilePathOperations
{
    /**
     * Default value passed as the fallback cost for tiles the primary affinity map forbids but the
     * secondary map allows.
     */
    public static final float WATER_COST = 5;
    /**
     * Default cost for water tiles that neither affinity map allows; it is twice WATER_COST, so
     * routes prefer tiles the secondary map opens.
     */
    public static final float UNBRIDGEABLE_WATER_COST = 10;

    /**
     * Search node for one grid tile; equals and hashCode use only the coordinates, while previous
     * and the three costs change whenever a cheaper route to the tile is found.
     */
    public static class PathNode implements Comparable<PathNode>
    {
        public final int currentRow, currentCol;
        /**
         * Back-link to the node this one was reached from; following it until null walks the route
         * back to the start node.
         */
        public PathNode previous;
        /**
         * gCost is the summed step cost from the start, hCost is the Manhattan estimate to the
         * destination, and fCost is their sum, so any code that changes gCost must also refresh
         * fCost.
         */
        public float gCost, hCost, fCost;

        public PathNode(int currentRow, int currentCol)
        {
            // Start-style node with no predecessor and zero costs.
            this(currentRow, currentCol, null, 0, 0);
        }

        public PathNode(int currentRow, int currentCol, PathNode previous, float gCost, float hCost)
        {
            this.currentRow = currentRow;
            this.currentCol = currentCol;
            this.previous = previous;
            this.gCost = gCost;
            this.hCost = hCost;
            fCost = gCost + hCost;
        }

        /**
         * Step cost is the reciprocal of the primary movement modifier, so a modifier of 2 gives
         * 0.5 and a modifier of 0.5 gives 2. A modifier of -1 yields -1, which means the tile is
         * closed to regular movement; the secondary map or the water check may then swap in a
         * fallback cost. When neither applies, -1 is returned and callers drop the tile.
         */
        public static float calculateIndividualCost(TerrainTile tile, PTerrainAffinityMap affinityMap, PTerrainAffinityMap secondaryAffinityMap,
                                                     TerrainTypeMap terrainTypeMap, float unbridgeableFallBackCost, float unbridgeableWaterCost)
        {
            float cost = 1 / affinityMap.getMovementModifier(tile.terrainTypeID);
            // The result is -1 only when the modifier is exactly -1, because 1 / -1 is the only
            // reciprocal equal to -1.
            if (cost == -1)   //tile inaccessible on regular pathing with absolute affinities
            {
                // Secondary access is checked before the water test, so water that the secondary
                // map allows costs unbridgeableFallBackCost and not unbridgeableWaterCost.
                if (secondaryAffinityMap.getMovementModifier(tile.terrainTypeID) != -1)   //tile accessible on water/land sailing
                {
                    cost = unbridgeableFallBackCost;
                }
                else if (tile.isWater())     //non-navigable water
                {
                    cost = unbridgeableWaterCost;
                }
            }
            return cost;
        }

        /**
         * Gives the same terrain cost as the shorter overload, plus a unit check. When the tile is
         * open to regular movement and its location is in tilesToCheck, each unit on it is
         * examined, and the first unit that counts as blocking makes the result -1. Tiles that
         * were given a fallback cost are never checked for units.
         */
        public static float calculateIndividualCost(TerrainTile tile, PTerrainAffinityMap affinityMap, PTerrainAffinityMap secondaryAffinityMap,
                                                     TerrainTypeMap terrainTypeMap, float unbridgeableFallBackCost, float unbridgeableWaterCost,
                                                     PTileLocation tileLocation, UnitList units, HashSet<PTileLocation> tilesToCheck, int playerId,
                                                     HashMap<Integer, PPlayer.EPlayerType> playerTypes)
        {
            float cost = 1 / affinityMap.getMovementModifier(tile.terrainTypeID);
            if (cost == -1)   //tile inaccessible on regular pathing with absolute affinities
            {
                if (secondaryAffinityMap.getMovementModifier(tile.terrainTypeID) != -1)   //tile accessible on water/land sailing
                {
                    cost = unbridgeableFallBackCost;
                }
                else if (tile.isWater())     //non-navigable water
                {
                    cost = unbridgeableWaterCost;
                }
            }
            else if (tilesToCheck.contains(tileLocation))
            {
                for (UnitData loop : units.findAllInTile(tileLocation))
                {
                    // An own unit is passed over when it can walk, carries the
                    // CARRIED_UNIT_CAN_BUILD spec or is a TC; any other own unit blocks the tile.
                    if (loop.playerID == playerId)   //friendly unit
                    {
                        if (loop.rangeWalk > 0 || loop.hashHasSpec(ESpecs.CARRIED_UNIT_CAN_BUILD) || loop.isTC())
                        {
                            continue;
                        }
                    }
                    else if (((playerTypes.get(loop.playerID) != PPlayer.EPlayerType.NEUTRAL)
                            && (playerTypes.get(loop.playerID) != PPlayer.EPlayerType.ALLY))
                            || (loop.rangeWalk > 0))
                    {
                        continue;
                    }
                    //an immobile unit blocks the tile
                    return -1;
                }
            }
            return cost;
        }


        /**
         * The lower fCost ranks first; on a tie the smaller hCost, meaning nearer the destination,
         * is polled first. signum keeps a float difference such as 0.25 from truncating to 0 in
         * the int cast.
         */
        @Override
        public int compareTo(PathNode other)
        {
            int compare = (int) Math.signum(this.fCost - other.fCost);
            if (compare == 0)
            {
                compare = (int) Math.signum(this.hCost - other.hCost);
            }

            return compare;
        }


        /**
         * Equality uses coordinates alone, so a new neighbour node at (3,7) matches the queued or
         * closed node at (3,7) in contains, remove and HashMap lookups.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PathNode pathNode = (PathNode) o;

            if (currentCol != pathNode.currentCol) return false;
            return currentRow == pathNode.currentRow;

        }

        @Override
        public int hashCode()
        {
            // Packs the coordinates into one int, so row 3, column 7 gives 3000007; like equals,
            // it depends only on the coordinates.
            return currentRow * 1000000 + currentCol;
        }
    }


    /**
     * Uses WATER_COST and UNBRIDGEABLE_WATER_COST as the two fallback costs and ignores units.
     */
    public static LinkedHashMap<PTileLocation, Boolean> aStarPath(TerrainGrid map, int destRow, int destCol, int startRow, int startCol,
                                                    PTerrainAffinityMap affinityMap, PTerrainAffinityMap secondaryAffinityMap, TerrainTypeMap terrainTypes)
    {
        return aStarPath(map, destRow, destCol, startRow, startCol, affinityMap, secondaryAffinityMap, terrainTypes, WATER_COST, UNBRIDGEABLE_WATER_COST);
    }


    /**
     * Runs A* with four-way moves and a Manhattan heuristic, then returns the route from the last
     * expanded node back to the start. Both tiles must lie inside the grid and the grid must have
     * at least one row; otherwise an IndexOutOfBoundsException is thrown. Column bounds are read
     * from row 0, so the grid is taken to be rectangular.
     */
    public static LinkedHashMap<PTileLocation, Boolean> aStarPath(TerrainGrid map, int destRow, int destCol, int startRow, int startCol,
                                                    PTerrainAffinityMap affinityMap, PTerrainAffinityMap secondaryAffinityMap, TerrainTypeMap terrainTypes,
                                                    float unbridgeableFallBackCost, float unbridgeableWaterCost)
    {
        if ((map.terrainTiles.length >= 1) && !((destRow < 0) || (destRow >= map.terrainTiles.length)
                || (destCol < 0) || (destCol >= map.terrainTiles[0].length)
                || (startRow < 0) || (startRow >= map.terrainTiles.length)
                || (startCol < 0) || (startCol >= map.terrainTiles[0].length)))
        {
            // Maps each node to itself, so the queued instance, which carries the real costs, can
            // be fetched with a freshly built neighbour that has the same coordinates.
            HashMap<PathNode, PathNode> openListMap = new HashMap<>();
            PriorityQueue<PathNode> openList = new PriorityQueue<>();
            // Closed nodes in the order they were expanded; the last entry is where backtracking
            // begins.
            ArrayList<PathNode> closedList = new ArrayList<>();

            PathNode startNode = new PathNode(startRow, startCol);
            openListMap.put(startNode, startNode);
            openList.add(startNode);
            PathNode currentNode;

            // If the open list empties before the destination is polled, the loop ends with the
            // last expanded node at the end of closedList.
            while (!openList.isEmpty())
            {
                currentNode = openList.poll();
                // poll already took the head, so this removes one more queued node with equal
                // coordinates, if one exists, because remove matches by equals.
                openList.remove(currentNode);
                closedList.add(currentNode);

                // Stops as soon as the destination is polled, which leaves it as the last closed
                // node for backtracking.
                if ((currentNode.currentRow == destRow) && (currentNode.currentCol == destCol))
                {
                    break;
                }
                else
                {
                    // Builds up to four orthogonal neighbours as fresh nodes; at the grid edges
                    // the ones that would fall outside are left out.
                    ArrayList<PathNode> adjacentNodes = new ArrayList<>();
                    //Add surrounding tiles (if possible)
                    if (currentNode.currentRow > 0)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow - 1, currentNode.currentCol));
                    }
                    if (currentNode.currentCol > 0)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow, currentNode.currentCol - 1));
                    }
                    if (currentNode.currentRow < map.terrainTiles.length - 1)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow + 1, currentNode.currentCol));
                    }
                    if (currentNode.currentCol < map.terrainTiles[0].length - 1)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow, currentNode.currentCol + 1));
                    }

                    PathNode adjNode;
                    for (int i = 0; i < adjacentNodes.size(); i++)
                    {
                        adjNode = adjacentNodes.get(i);
                        // Unit-unaware cost; a result of -1 excludes the neighbour completely.
                        float moveCost = PathNode.calculateIndividualCost(map.terrainTiles[adjNode.currentRow][adjNode.currentCol],
                                affinityMap, secondaryAffinityMap, terrainTypes, unbridgeableFallBackCost, unbridgeableWaterCost);

                        if (moveCost > -1)
                        {
                            // PriorityQueue.contains is a linear scan that uses equals, so it
                            // finds the queued node with these coordinates.
                            if (openList.contains(adjNode))    //contains checks based on coordinates
                            {
                                PathNode openNode = openListMap.get(adjNode);

                                // Relaxation takes the current node as predecessor only when the
                                // route through it is strictly cheaper. For example, a queued
                                // gCost of 6 against 3 + 2 = 5 is updated, and hCost keeps the
                                // value set when the node was first queued.
                                if (openNode.gCost > (currentNode.gCost + moveCost))
                                {
                                    openNode.previous = currentNode;
                                    openNode.gCost = currentNode.gCost + moveCost;
                                    openNode.fCost = openNode.hCost + openNode.gCost;
                                    //need to re-order priority queue since we just changed values of some of its element objects
                                    openList.remove(openNode);
                                    // The node is re-added because PriorityQueue does not reorder
                                    // an element whose fields were changed in place.
                                    openList.add(openNode);
                                }
                            }
                            else if (!closedList.contains(adjNode))   //checks based on coordinates, too
                            {
                                //unchecked, not closed
                                adjNode.previous = currentNode;
                                // On first discovery the costs are set before the node enters the
                                // queue, so it sorts into the right place.
                                adjNode.gCost = currentNode.gCost + moveCost;
                                // Manhattan estimate: node (2,5) with destination (4,1) gives 2 +
                                // 4 = 6.
                                adjNode.hCost = Math.abs(destRow - adjNode.currentRow) + Math.abs(destCol - adjNode.currentCol);
                                adjNode.fCost = adjNode.gCost + adjNode.hCost;
                                openListMap.put(adjNode, adjNode);
                                openList.add(adjNode);
                            }
                        }
                    }
                }
            }

            //all done with path-finding; now backtrack to determine the route
            PTileLocation tileLocation;
            // Insertion order runs from the final node back to the start, so iteration yields the
            // route in reverse. Each value says whether the secondary affinity map lists that
            // tile's terrain type. With modifier 1 everywhere, start (0,0) and destination (0,2)
            // give keys (0,2), (0,1), (0,0).
            LinkedHashMap<PTileLocation, Boolean> path = new LinkedHashMap<>();
            // closedList always holds at least the start node, which is closed in the first
            // iteration. When the destination is unreachable this is the last node expanded, so
            // the returned route may not end at the destination.
            currentNode = closedList.get(closedList.size() - 1);
            if (currentNode != null)
            {
                while (currentNode != null)
                {
                    tileLocation = new PTileLocation(currentNode.currentRow, currentNode.currentCol);
                    path.put(tileLocation, secondaryAffinityMap.containsID(
                            map.terrainTiles[tileLocation.row][tileLocation.column].terrainTypeID));
                    currentNode = currentNode.previous;
                }
                return path;
            }
            else
            {
                return path;
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("At least one of the specified tiles is not in the map");
        }
    }


    /**
     * Unit-aware search that uses the default fallback costs.
     */
    public static LinkedHashMap<PTileLocation, Boolean> aStarPath(TerrainGrid map, int destRow, int destCol, int startRow, int startCol,
                                                                  PTerrainAffinityMap affinityMap, PTerrainAffinityMap secondaryAffinityMap, TerrainTypeMap terrainTypes,
                                                                  UnitList unitList, HashSet<PTileLocation> tilesToCheck, int playerID,
                                                                  HashMap<Integer, PPlayer.EPlayerType> playerTypes)
    {
        return aStarPath(map, destRow, destCol, startRow, startCol, affinityMap, secondaryAffinityMap, terrainTypes, unitList, tilesToCheck, playerID, playerTypes,WATER_COST,UNBRIDGEABLE_WATER_COST);
    }


    /**
     * Same search as the unit-free version, but step costs come from the unit-aware cost method,
     * so tiles in tilesToCheck that hold a blocking unit are excluded. The same bounds rule and
     * exception apply.
     */
    public static LinkedHashMap<PTileLocation, Boolean> aStarPath(TerrainGrid map, int destRow, int destCol, int startRow, int startCol,
                                                                  PTerrainAffinityMap affinityMap, PTerrainAffinityMap secondaryAffinityMap, TerrainTypeMap terrainTypes,
                                                                  UnitList unitList, HashSet<PTileLocation> tilesToCheck, int playerID,
                                                                  HashMap<Integer, PPlayer.EPlayerType> playerTypes, float unbridgeableFallBackCost, float unbridgeableWaterCost)
    {
        if ((map.terrainTiles.length >= 1) && !((destRow < 0) || (destRow >= map.terrainTiles.length)
                || (destCol < 0) || (destCol >= map.terrainTiles[0].length)
                || (startRow < 0) || (startRow >= map.terrainTiles.length)
                || (startCol < 0) || (startCol >= map.terrainTiles[0].length)))
        {
            HashMap<PathNode, PathNode> openListMap = new HashMap<>();
            PriorityQueue<PathNode> openList = new PriorityQueue<>();
            ArrayList<PathNode> closedList = new ArrayList<>();
            // Caches each tile's cost by coordinates, so the findAllInTile scan runs at most once
            // per tile per search even though a tile can neighbour up to four expanded nodes.
            HashMap<PathNode, Float> moveCostCache = new HashMap<>();

            PathNode startNode = new PathNode(startRow, startCol);
            openListMap.put(startNode, startNode);
            openList.add(startNode);
            PathNode currentNode;

            while (!openList.isEmpty())
            {
                currentNode = openList.poll();
                openList.remove(currentNode);
                closedList.add(currentNode);

                if ((currentNode.currentRow == destRow) && (currentNode.currentCol == destCol))
                {
                    break;
                }
                else
                {
                    ArrayList<PathNode> adjacentNodes = new ArrayList<>();
                    //Add surrounding tiles (if possible)
                    if (currentNode.currentRow > 0)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow - 1, currentNode.currentCol));
                    }
                    if (currentNode.currentCol > 0)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow, currentNode.currentCol - 1));
                    }
                    if (currentNode.currentRow < map.terrainTiles.length - 1)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow + 1, currentNode.currentCol));
                    }
                    if (currentNode.currentCol < map.terrainTiles[0].length - 1)
                    {
                        adjacentNodes.add(new PathNode(currentNode.currentRow, currentNode.currentCol + 1));
                    }

                    PathNode adjNode;
                    float moveCost;
                    for (int i = 0; i< adjacentNodes.size(); i++)
                    {
                        adjNode = adjacentNodes.get(i);
                        if (moveCostCache.containsKey(adjNode))
                        {
                            moveCost = moveCostCache.get(adjNode);
                        }
                        else
                        {
                            moveCost = PathNode.calculateIndividualCost(map.terrainTiles[adjNode.currentRow][adjNode.currentCol],
                                    affinityMap, secondaryAffinityMap, terrainTypes, unbridgeableFallBackCost,unbridgeableWaterCost,
                                    new PTileLocation(adjNode.currentRow, adjNode.currentCol), unitList, tilesToCheck, playerID, playerTypes);
                            moveCostCache.put(adjNode, moveCost);
                        }

                        if (moveCost > -1)
                        {
                            if (openList.contains(adjNode))    //contains checks based on coordinates
                            {
                                PathNode openNode = openListMap.get(adjNode);

                                if (openNode.gCost > (currentNode.gCost + moveCost))
                                {
                                    openNode.previous = currentNode;
                                    openNode.gCost = currentNode.gCost + moveCost;
                                    openNode.fCost = openNode.hCost + openNode.gCost;
                                    //need to re-order priority queue since we just changed values of some of its element objects
                                    openList.remove(openNode);
                                    openList.add(openNode);
                                }
                            }
                            else if (!closedList.contains(adjNode))   //checks based on coordinates, too
                            {
                                //unchecked, not closed
                                adjNode.previous = currentNode;
                                adjNode.gCost = currentNode.gCost + moveCost;
                                adjNode.hCost = Math.abs(destRow - adjNode.currentRow) + Math.abs(destCol - adjNode.currentCol);
                                adjNode.fCost = adjNode.gCost + adjNode.hCost;
                                openListMap.put(adjNode, adjNode);
                                openList.add(adjNode);
                            }
                        }
                    }
                }
            }

            //all done with path-finding; now backtrack to determine the route
            PTileLocation tileLocation;
            LinkedHashMap<PTileLocation, Boolean> path = new LinkedHashMap<>();
            // Backtracking, the path values and the unreachable-destination behaviour match the
            // unit-free version.
            currentNode = closedList.get(closedList.size() - 1);
            if (currentNode != null)
            {
                while (currentNode != null)
                {
                    tileLocation = new PTileLocation(currentNode.currentRow, currentNode.currentCol);
                    path.put(tileLocation, secondaryAffinityMap.containsID(
                            map.terrainTiles[tileLocation.row][tileLocation.column].terrainTypeID));
                    currentNode = currentNode.previous;
                }
                return path;
            }
            else
            {
                return path;
            }
        }
        else
        {
            throw new IndexOutOfBoundsException("At least one of the specified tiles is not in the map");
        }
    }
}
