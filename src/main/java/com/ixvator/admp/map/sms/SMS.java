/*
 * Holds one SMS exchanged with a vehicle: its text, time, status and a dirty flag. Status letters
 * read from the is_sms table's isstate column become enum values through getByLetterAndStatus.
 * Equality is by database id alone, and natural order is by time, which the incoming list reverses
 * to show newest first.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;

import java.util.Date;

public class SMS implements Comparable<SMS> {
	/**
	 * Upper bound on text length, enforced by the compose dialog.
	 */
	public final static int MAX_TEXT_LENGTH = 235;
	
	/**
	 * Each constant pairs a one-letter database code with display text; UV_TRANSMITTING and
	 * UV_TRANSMITTED share one code, so a code alone cannot tell them apart.
	 */
	public static enum Status {
		UV_NEW("Y", "\u041e\u0436\u0438\u0434\u0430\u0435\u0442"),
		UV_AWAIT("A", "\u041e\u0436\u0438\u0434\u0430\u0435\u0442"),
		UV_TRANSMITTING("I", "\u041f\u0435\u0440\u0435\u0434\u0430\u0435\u0442\u0441\u044f"),
		UV_TRANSMITTED("I", "\u041f\u0435\u0440\u0435\u0434\u0430\u043d\u043e"),
		VU_NEW("N", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e"), 
		VU_READ("R", "\u041f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e");
		
		private String code;
		private String text;
		private Status(String code, String text) {
			this.code = code;
			this.text = text;
		}
		
		public String getCode() {
			return code;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		/**
		 * With status true, the VU_READ or VU_NEW code maps to VU_READ and any other code to
		 * UV_TRANSMITTED. With status false, codes are matched in turn, the shared code yields
		 * UV_TRANSMITTING and an unknown one yields null. E.g. ("N", true) gives VU_READ, ("N",
		 * false) gives VU_NEW. A null letter throws NullPointerException.
		 */
		public static Status getByLetterAndStatus(String letter, boolean status) {
			if (status) {
				if (letter.equals(VU_READ.getCode()) || letter.equals(VU_NEW.getCode())) {
					return VU_READ;
				} else {
					return UV_TRANSMITTED;
				}
			} else {
				if (letter.equals(VU_READ.getCode())) {
					return VU_READ;
				}
				if (letter.equals(VU_NEW.getCode())) {
					return VU_NEW;
				}
				if (letter.equals(UV_NEW.getCode())) {
					return UV_NEW;
				}
				if (letter.equals(UV_AWAIT.getCode())) {
					return UV_AWAIT;
				}
				if (letter.equals(UV_TRANSMITTING.getCode())) {
					return UV_TRANSMITTING;
				}
			}
			return null;
		}
	}
	long id;
	private Vehicle vehicle;
	private String text;
	private Date time;
	private boolean dirty;
	private Status status;

	public SMS(long id, Vehicle vehicle, Status status, String text, Date time) {
		this.id = id;
		this.vehicle = vehicle;
		this.status = status;
		this.text = text;
		this.time = time;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only ids are compared, so a re-read copy with new status equals the listed one; the
		// incoming list relies on this for contains and remove.
		if (obj instanceof SMS) {
			if (id == ((SMS)obj).id) {
				return true;
			}			
		} else {
			return false;
		}		
		return false;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + vehicle + " " + text + " " + status + " " + time + "]";
	}

	public long getId() {
		return id;
	}

	@Override
	public int compareTo(SMS o) {
		// Ascending by time; a null time on either side throws NullPointerException.
		return time.compareTo(o.time);
	}
}
