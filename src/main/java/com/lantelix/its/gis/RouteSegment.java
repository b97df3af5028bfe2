/*
 * Holds one direction of a road: labels, title, category, one-way flag, spacing values and its
 * ordered route nodes, which come from read or setNodes. Each node built by read gets its list
 * position as its index, and getPreviousNode and getNextNode step through the list by that index.
 * Way points are not stored here. getWayPoints and loadWayPoints pass the segment id to the data
 * source, which owns the arrays and fills them block by block.
 */
package com.lantelix.its.gis;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RouteSegment {
	private int segmentId;
	private String title;
	private String category;
	private String label;
	private String shortLabel;
	private boolean oneWay;

	private float offsetX;
	private float offsetY;
	/**
	 * WayPoint and GisLineBufferSimple divide distances by these spacings to turn them into
	 * coordinate offsets.
	 */
	double xSpacing;
	double ySpacing;

	private List<RouteNode> nodes;
	/**
	 * Built lazily by getNodeById and never cleared, so after setNodes, lookups by id still see
	 * the nodes indexed on the first call.
	 */
	private HashMap<Integer, RouteNode> nodesById;

	private GisDataSource source;

	protected RouteSegment(GisDataSource source) {
		this.source = source;
	}

	public RouteSegment(GisDataSource source, int segmentId, String title, String category, String label,
			String shortLabel, boolean isOneWay) {
		this.source = source;
		this.segmentId = segmentId;
		this.title = title;
		this.category = category;
		this.label = label;
		this.shortLabel = shortLabel;
		this.oneWay = isOneWay;
	}
	
	public int getSegmentId() {
		return segmentId;
	}
	
	/**
	 * The index is built once, on the first call, keyed by each node's getId(); a later node
	 * with the same key replaces an earlier one. Returns null when no nodes exist.
	 */
	public RouteNode getNodeById(int id) {
		if (this.nodesById == null) {
			if (this.nodes == null)
				return null;

			nodesById = new HashMap<Integer, RouteNode>();
			for (RouteNode node : nodes) {
				nodesById.put(node.getId(), node);
			}
		}

		return nodesById.get(id);
	}
	
	/**
	 * Relies on the node's index matching its position in nodes, as read sets it. Returns null for
	 * the first node.
	 */
	public RouteNode getPreviousNode(RouteNode node) {
		int index = node.getIndex() - 1;
		return index >= 0 ? nodes.get(index) : null;
	}

	public void setOffsetX(float f) {
		this.offsetX = f;
	}

	/**
	 * Fills the data source's array for this segment from index start through end. getWayPoints
	 * returns that same array.
	 */
	public void loadWayPoints(int start, int end) {
		this.source.loadWayPoints(this.segmentId, start, end);
	}

	public void read(DataInputStream input) throws IOException {
		// Layout: label:string, shortLabel:string, segmentId:int16, title:string, category:string,
		// offsetX:float, offsetY:float, oneWay:boolean, xSpacing:double, ySpacing:double,
		// nodeCount:int16, nodes
		this.label = input.readUTF();
		this.shortLabel = input.readUTF();
		this.segmentId = input.readShort();
		this.title = input.readUTF();
		this.category = input.readUTF();
		this.offsetX = input.readFloat();
		this.offsetY = input.readFloat();
		this.oneWay = input.readBoolean();
		this.xSpacing = input.readDouble();
		this.ySpacing = input.readDouble();
		int nodeCount = input.readShort();
		// A zero or negative count leaves nodes null, so getNodes returns null and getNodeById
		// finds nothing.
		if (nodeCount > 0) {
			nodes = new ArrayList<RouteNode>(nodeCount);
			for (int i = 0; i < nodeCount; ++i) {
				RouteNode node = new RouteNode();
				node.read(input);
				node.setIndex(i);
				nodes.add(node);
			}
		}
	}

	public void setNodes(List<RouteNode> value) {
		this.nodes = value;
	}

	public double getXSpacing() {

		return xSpacing;
	}

	/**
	 * Returns null for the last node. The node is expected to come from this segment's list.
	 */
	public RouteNode getNextNode(RouteNode node) {
		int nextNodeIndex = node.getIndex() + 1;
		return nextNodeIndex < nodes.size() ? nodes.get(nextNodeIndex) : null;
	}

	public void setOffsetY(float f) {
		this.offsetY = f;
	}

	public double getYSpacing() {
		return ySpacing;
	}

	public String getLabel() {

		return this.label;
	}

	public String getShortLabel() {

		return this.shortLabel;
	}

	public String getTitle() {

		return this.title;
	}

	public String getCategory() {

		return this.category;
	}

	public List<RouteNode> getNodes() {

		return this.nodes;
	}

	public WayPoint[] getWayPoints() {
		return this.source.getWayPoints(this.segmentId);
	}

	public boolean isOneWay() {
		return this.oneWay;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.category).append(',');
		buffer.append(this.segmentId).append(':');
		buffer.append(this.label).append('(');
		buffer.append(this.offsetX).append(',');
		buffer.append(this.offsetY);
		buffer.append(')');
		return buffer.toString();
	}
}
