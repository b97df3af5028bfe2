/*
 * Holds a route node's id, name, location and forward and reverse indexes. The id is fixed at
 * construction and the rest are set afterward; copyOf builds a new holder from another one.
 */
package com.lantelix.android.itsgood.model;

import com.lantelix.its.gis.RouteNode;

import java.io.Serializable;

/**
 * Serializable的RouteNode
 */
public class SerializableRouteNode implements Serializable {
	private int id;
	private RouteNode location;
	private String name;
	/**
	 * -1 marks an index that has not been set.
	 */
	private int forwardIndex = -1, reverseIndex = -1;

	/**
	 * 以id建構
	 */
	public SerializableRouteNode(int id) {
		this.id = id;
	}
	
	/**
	 * 某個SerializableRouteNode的copy
	 */
	public static SerializableRouteNode copyOf(SerializableRouteNode node) {
		// The copy has its own fields, but location refers to the same RouteNode object as the
		// source, so changes to that node show through both; a null node throws.
		SerializableRouteNode newNode = new SerializableRouteNode(node.getId());
		newNode.setName(node.getName());
		newNode.setLocation(node.getLocation());
		newNode.setForwardIndex(node.getForwardIndex());
		newNode.setReverseIndex(node.getReverseIndex());
		return newNode;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setForwardIndex(int fwd) {
		this.forwardIndex = fwd;
	}
	
	public void setLocation(RouteNode location) {
		this.location = location;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setReverseIndex(int reverseIndex) {
		this.reverseIndex = reverseIndex;
	}
	
	public RouteNode getLocation() {
		return this.location;
	}
	
	public int getForwardIndex() {
		return this.forwardIndex;
	}
	
	public int getReverseIndex() {
		return this.reverseIndex;
	}
}
