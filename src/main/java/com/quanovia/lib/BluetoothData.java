/*
 * Holds one peer-to-peer message (sender peer id, recipient peer id, text payload) and converts it
 * to and from JSON with Gson. The field names map to lower-case underscore keys, for example
 * peerId becomes peer_id.
 */
package com.quanovia.lib;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BluetoothData {
	
	public String peerId;
	public String toPeerId;
	public String data;
	
	public BluetoothData(String peerId, String toPeerId, String data)
	{
		this.peerId = peerId;
		this.toPeerId = toPeerId;
		this.data = data;
	}
	
	public String toJson()
	{
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		return gson.toJson(this);
	}
	
	public static BluetoothData fromJson(String jsonString)
	{
		// Uses the same naming policy as toJson so the keys written there are read back into the
		// fields. A key missing from the input leaves its field null, and malformed text throws a
		// JsonParseException subtype.
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		return gson.fromJson(jsonString, BluetoothData.class);
	}
}
