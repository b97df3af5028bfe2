/*
 * Finds alternative routes between two nodes of a road network and turns each into a step list.
 * findRoutes builds a RoadGraph of junction-to-junction links on every road, then runs a
 * depth-first search from the start key; each path that reaches the end key becomes a Route
 * through buildRoute. The routes are then sorted by cost, trimmed, and given steps by buildSteps.
 * The instance keeps per-call state (graph, keys, depth limit, route list, exclusions) that
 * findRoutes resets, so calls must not overlap on one instance.
 */
package com.lantelix.android.route;

import com.lantelix.android.route.cache.LinkCost;
import com.lantelix.android.route.cache.LinkCostTable;
import com.lantelix.android.route.cache.RoadGraph;
import com.lantelix.its.gis.Network;
import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.RouteSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;

public class RouteFinder {

    private Network network;
    private String startName;
    private String endName;
    /**
     * Floor for the depth limit that buildRoute tightens, so a short first route does not cut the
     * search below seven.
     */
    private int minDepth = 7;
    /**
     * Routes beyond this count are dropped after sorting by cost.
     */
    private int maxRoutes = 10;
    /**
     * A route is dropped when its cost exceeds the cheapest by more than this: with a best cost of
     * 100, 130 stays and 130.5 goes.
     */
    private float maxCostSpread = 30F;
    /**
     * Reset to Integer.MAX_VALUE for each findRoutes call and lowered by buildRoute as routes are
     * found, which prunes longer trails.
     */
    private int maxDepth;
    private RoadGraph graph;
    private ArrayList<Route> routes;
    /**
     * Road title to the node ids that buildSteps leaves out; see filterLinks.
     */
    private Map<String, int[]> excludedIds;

    public RouteFinder(Network network) {
        this.network = network;
    }

    /**
     * Returns the nodes to keep for road cid. A mapping to null drops every node; an absent cid or
     * an empty array returns the list as given. Each id removes only the first node of that
     * id, and removal works on a shallow copy so the segment's own list is untouched.
     */
    private ArrayList<RouteNode> filterLinks(String cid, ArrayList<RouteNode> nodes, Map<String, int[]> excludedIds) {

        if (cid != null && excludedIds.containsKey(cid)) {

            int[] ids = excludedIds.get(cid);

            if (ids == null) {
                nodes = new ArrayList<RouteNode>();
            } else if (ids.length > 0) {

                nodes = (ArrayList<RouteNode>) nodes.clone();

                // remove excluded links
                for (int id : ids) {
                    for (int i = 0; i < nodes.size(); i++) {
                        RouteNode node = nodes.get(i);
                        if (node.getId() == id) {
                            nodes.remove(i);
                            break;
                        }
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * Depth-first search over node keys, where trail is the current path, is restored after each
     * branch, and never repeats a key. A neighbor equal to the end key yields a route before any
     * neighbor is expanded, and the end key itself is never expanded.
     */
    private void search(RoadGraph graph, LinkedList<String> trail) {

        // limit search depth
        if (trail.size() > maxDepth) {
            return;
        }

        LinkedList<String> neighbors = graph.getAdjacent(trail.getLast());

        for (String node : neighbors) {
            if (!trail.contains(node) && (node.equals(endName))) {
                trail.add(node); // found a route
                buildRoute(trail);
                trail.removeLast();
                // At most one route is built from this trail, even if the end key appears again
                // among the neighbors.
                break;
            }
        }

        for (String node : neighbors) {
            if (!trail.contains(node) && (!node.equals(endName))) {
                trail.addLast(node); // split trail
                search(graph, trail);
                trail.removeLast();
            }
        }
    }

    /**
     * Each consecutive key pair is looked up in the graph's cost tables, keyed by the later key
     * and then the earlier one. Its distance is added to the cost and its stretch of nodes is
     * appended; consecutive links of one category share a RouteSegment.
     */
    private void buildRoute(LinkedList<String> names) {

        // tighten the depth limit to this route's length, but not below minDepth
        if (maxDepth > names.size() + 1) {

            // Example: a first route of 5 keys sets 6, then minDepth raises it to 7; a later route
            // of 10 keys leaves the 7 in place.
            maxDepth = names.size() + 1;

            if (minDepth > maxDepth) {
                maxDepth = minDepth;
            }
        }

        float cost = 0F;
        RouteSegment current = null;
        ArrayList<RouteNode> nodes = null;
        ArrayList<RouteSegment> segments = new ArrayList<RouteSegment>();
        float minX = Float.MAX_VALUE;
        float maxY = 0F;
        String prevName = null;

        for (String name : names) {

            if (prevName != null) {

                LinkCostTable costs = graph.getCosts().get(name);
                LinkCost link = costs.getCosts().get(prevName);

                cost += link.getDistance();
                RouteSegment rs = link.getSegment();

                // A change of category closes the open segment with its nodes and sort-key range
                // before a new one opens.
                if (current != null && !rs.getCategory().equals(current.getCategory())) {

                    // index the last road segment

                    current.setNodes(nodes);
                    current.setOffsetX(minX);
                    current.setOffsetY(maxY);
                    segments.add(current);
                    current = null;
                }

                if (current == null) {

                    current = new RouteSegment(null, rs.getSegmentId(), rs.getTitle(),
                            rs.getCategory(), rs.getLabel(), rs.getShortLabel(), rs.isOneWay());
                    nodes = new ArrayList<RouteNode>();
                    minX = Float.MAX_VALUE;
                    maxY = 0F;
                }

                // index the link segment of the current road segment

                boolean started = false;

                // Copies the road segment's nodes from the link's from node through its to node,
                // in the segment's order, tracking the smallest and largest sort key.
                for (RouteNode node : rs.getNodes()) {

                    if (node.getId() == link.getFromNode()) {
                        started = true;
                    }

                    if (started) {

                        nodes.add(node);
                        float p = node.getSortKey();

                        if (minX > p) {
                            minX = p;
                        }

                        if (maxY < p) {
                            maxY = p;
                        }
                    }

                    if (node.getId() == link.getToNode()) break;
                }
            }

            prevName = name;
        }

        // The trail holds at least the start and end keys, so current is set here and the last
        // open segment is flushed.
        current.setOffsetX(minX);
        current.setOffsetY(maxY);
        current.setNodes(nodes);
        segments.add(current);

        Route route = new Route();
        route.setSegments(segments);
        route.setCost(cost);
        routes.add(route);
    }

    /**
     * For each road, walks the forward segment's nodes and links each markable node to the next
     * markable one. A node is markable if its flags equal 2 or its key is the start or end key, so
     * markable nodes A, B, C give links A-B and B-C.
     */
    private void markJunctions() {

        for (Road road : network.getRoads()) {

            RouteNode from = null;
            RouteNode to = null;

            for (RouteNode node : road.getForwardSegment().getNodes()) {

                boolean markable = false;

                if (node.getFlags() == 2) {
                    markable = true;
                } else {

                    String key = graph.nodeKey(node);

                    if (key.equals(startName) || key.equals(endName)) {
                        markable = true;
                    }
                }

                if (markable) {
                    if (from == null) {
                        from = node;
                    } else if (to == null) {
                        to = node;
                    }
                }

                if (from != null && to != null) {

                    graph.addLink(road, from, to);
                    from = to;
                    to = null;
                }
            }
        }
    }

    /**
     * excludedIds must be non-null whenever a found route has a segment with a non-null title,
     * because filterLinks calls containsKey on it.
     */
    public RouteResult findRoutes(RouteNode start, RouteNode end, Map<String, int[]> excludedIds) {

        this.excludedIds = excludedIds;

        RouteResult ret = new RouteResult();
        routes = new ArrayList<Route>();
        // ret holds this same list object; sortByCost sorts in place and the removals below act on
        // it, so ret sees the trimmed routes.
        ret.setRoutes(routes);
        maxDepth = Integer.MAX_VALUE;
        graph = new RoadGraph();
        startName = graph.nodeKey(start);
        endName = graph.nodeKey(end);

        markJunctions();

        LinkedList<String> trail = new LinkedList<String>();
        trail.add(startName);
        search(graph, trail);

        if (routes.size() != 0) {

            routes = sortByCost(routes);

            // Removing from the end keeps lower indexes valid; with 14 routes and maxRoutes 10,
            // indexes 13 down to 10 go.
            for (int i = routes.size() - 1; i >= maxRoutes; i--) {
                routes.remove(i);
            }

            float bestCost = routes.get(0).getCost();

            // Index 0 is the cheapest after sorting and is always kept.
            for (int i = routes.size() - 1; i > 0; i--) {
                float cost = routes.get(i).getCost();
                if (cost - bestCost > maxCostSpread) {
                    routes.remove(i);
                }
            }

            buildSteps();
        }

        return ret;
    }

    /**
     * Sorts in place by getTravelTime, ascending; routes never given a time keep Integer.MAX_VALUE
     * and sort last.
     */
    public ArrayList<Route> sortByTime(ArrayList<Route> list) {
        Collections.sort(list, new Comparator() {
            public int compareByTravelTime(Route o1, Route o2) {
                return o1.getTravelTime() > o2.getTravelTime() ? 1 : (o1.getTravelTime() < o2.getTravelTime() ? -1 : 0);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByTravelTime((Route) o1, (Route) o2);
            }
        });
        return list;
    }

    /**
     * Sorts in place, ascending by cost, and returns the same list; Collections.sort is stable, so
     * equal costs keep discovery order.
     */
    public ArrayList<Route> sortByCost(ArrayList<Route> list) {
        Collections.sort(list, new Comparator() {
            public int compareByCost(Route o1, Route o2) {
                return o1.getCost() > o2.getCost() ? 1 : (o1.getCost() < o2.getCost() ? -1 : 0);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByCost((Route) o1, (Route) o2);
            }
        });
        return list;
    }

    /**
     * Sets each route's steps to one step per kept node, each named after its segment's title.
     * first marks the first node of each segment and the route's last step.
     */
    public void buildSteps() {

        for (Route route : routes) {

            ArrayList<RouteStep> steps = new ArrayList<RouteStep>();
            String path = null;

            for (RouteSegment segment : route.getSegments()) {

                boolean oneWay = segment.isOneWay();
                String cid = segment.getTitle();
                boolean first = true;
                ArrayList<RouteNode> nodes = (ArrayList<RouteNode>) segment.getNodes();

                for (RouteNode node : filterLinks(cid, nodes, excludedIds)) {

                    // path carries over between segments, so a node whose description equals the
                    // previous node's replaces that earlier step. path is non-null only after a
                    // step was added, so the removal never hits an empty list.
                    if (node.getDescription().equals(path)) {
                        // back track
                        steps.remove(steps.size() - 1);
                    }

                    path = node.getDescription();
                    RouteStep s = new RouteStep();
                    s.setFirst(first);
                    s.setOneWay(oneWay);
                    s.setNode(node);
                    s.setName(cid);
                    steps.add(s);
                    first = false;
                }
            }

            // Excluded ids may leave a route no step at all.
            if (!steps.isEmpty())
                steps.get(steps.size() - 1).setFirst(true);
            route.setSteps(steps);
        }
    }
}
