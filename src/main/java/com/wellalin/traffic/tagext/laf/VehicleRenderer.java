package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.Vehicle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

/**
 * A cut down version of a vehicle renderer.
 */
public class VehicleRenderer {
  public VehicleRenderer() {
    super();
  } //VehicleRenderer

  /**
   * Pixel width for a vehicle of length aSize, padded by the left margin and one default wheel
   * diameter so the last wheel is not cut off. With the defaults (margin 0.6, wheel 1.0, scale
   * 30), aSize 10 gives (10 + 0.6 + 1.0) * 30 = 348; intValue truncates.
   */
  public int displayWidth(double aSize) {
	  Double width =  (aSize + FMargin_X + DEFAULT_DIAMETER_OF_WHEEL) * m_LengthScale;
	  return width.intValue();
  }
  
  /**
   * Actually draws the vehicle
   *
   * @param aVehicle a <code>Vehicle</code> value
   * @param aGraphics a <code>Graphics</code> value
   */
  public void drawVehicle(Vehicle aVehicle, Graphics aGraphics) {
    drawVehicle(aVehicle, aGraphics, Color.black, Color.black, Color.yellow, Color.red, Color.black, true);
  }

  /**
   * A null vehicle draws nothing. Layers are painted in order: ground, wheels, mass lines, then
   * spacing labels, so later layers cover earlier ones.
   */
  public void drawVehicle(Vehicle aVehicle, Graphics aGraphics, Color groundColor, Color tireColor, Color wheelColor,
                          Color massColor, Color spacingColor, boolean drawSmooth) {

    if (aVehicle == null) {
      return;
    } //if

    // Enable antialiased drawing (smooth graphics)
    if (drawSmooth && aGraphics instanceof Graphics2D) {
        Graphics2D g2d = (Graphics2D) aGraphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    } //if


	// The font is set before any text is drawn because the label positions below are offset by
	// FONT_SIZE.
	aGraphics.setFont(new Font("Verdana", Font.PLAIN, FONT_SIZE));
	
	// Draw ground
	drawGround(aGraphics, aVehicle.wheelBase(),groundColor);

	// Draw vehicle
	for (int i = 0; i < aVehicle.numberOfAxles(); i++) {
	  drawAxle(aVehicle.getAxle(i), aVehicle.getAxleOffset(i),aGraphics,
	           tireColor,wheelColor);
	}//for

	if (m_DrawMasses) {
	  // Draw Masses
	  for (int i = 0; i < aVehicle.numberOfAxles(); i++) {
		drawMass(aVehicle.getAxle(i).getMass(), aVehicle.getAxleOffset(i), aGraphics,massColor);
	  }//for
	}//if

	if (m_DrawDimensions) {
	  // Draw Spacing Lengths
	  for (int i = 1; i < aVehicle.numberOfAxles(); i++) {
		drawDimensions(aVehicle.getAxle(i), aVehicle.getAxleOffset(i), aGraphics,spacingColor);
	  }//for
	}//if
  }//drawVehicle


  // Scaling Length Setters/getters

  public void setLengthScale(double value) {
    m_LengthScale = value;
  } //setLengthScale

  public double getLengthScale() {
    return m_LengthScale;
  } //getLengthScale

  // Scaling Mass Setters/getters
  public void setMassScale(double value) {
    MassScale = value;
  } //setMassScale

  public double getMassScale() {
    return MassScale;
  } //getMassScale

  public double getGround() {
    return FGround;
  } //getGround

  public void setGround(double value) {
    FGround = value;
  } //setGround

  public double getMargin_X()  {
    return FMargin_X;
  } //getMargin_X

  public void setMargin_X(double value) {
    FMargin_X = value;
  } //setMargin_X

  public void setDrawDimensions(boolean value ) {
    m_DrawDimensions = value;
  } //setDrawDimensions

  public void setDrawMasses(boolean value) {
    m_DrawMasses = value;
  } //setDrawMasses

  /**
   * Draws the ground
   *
   * @param aGraphics a <code>Graphics</code> value
   * @param aVehicleLength a <code>double</code> value
   */
  private void drawGround(Graphics aGraphics, double aVehicleLength,Color color) {
	Double X_Pos1 = FMargin_X * m_LengthScale;
    Double X_Pos2 = (FMargin_X + aVehicleLength) * m_LengthScale;
	Double Y_Pos = FGround * m_LengthScale;
	aGraphics.setColor(color);
	aGraphics.drawLine(X_Pos1.intValue(),Y_Pos.intValue(),X_Pos2.intValue(),Y_Pos.intValue());
  }//drawGround


  /**
   * Draws the axle
   *
   * @param aAxle an <code>Axle</code> value describes the axle
   * @param aOffset a <code>double</code> value the offset of the axle
   * @param aGraphics a <code>Graphics</code> value used to draw the axle
   */
  private void drawAxle(Axle aAxle, double aOffset, Graphics aGraphics,Color tireColor,Color wheelColor) {
	double DIAMETER_OF_WHEEL = aAxle.getWheelDiameter();

	// A zero or negative wheel diameter falls back to the 1 m default.
	if (DIAMETER_OF_WHEEL <= 0) { DIAMETER_OF_WHEEL = DEFAULT_DIAMETER_OF_WHEEL;};
	// The hub is two wheel thicknesses narrower than the tire, e.g. 1.0 - 0.2 = 0.8 m.
	double InnerDiameter = DIAMETER_OF_WHEEL - 2 * THICKNESS_OF_WHEEL;
	Double X_Pos1 = (FMargin_X + aOffset - DIAMETER_OF_WHEEL / 2.0) * m_LengthScale;
	Double X_Pos2 = (FMargin_X + aOffset - InnerDiameter / 2.0) * m_LengthScale;
	// Screen Y grows downward. With the defaults the ground is at 2.2 * 30 = 66 px and the tire
	// spans 36..66, so it sits on the ground line.
	Double Y_Pos1 = (FGround - DIAMETER_OF_WHEEL) * m_LengthScale;
	// The hub spans (2.2 - 0.8 - 0.1) * 30 = 39 up to 63, so it sits centred inside the tire with
	// a 3 px ring on every side.
	Double Y_Pos2 = (FGround - InnerDiameter - THICKNESS_OF_WHEEL) * m_LengthScale;
	Double vDiameter1 = DIAMETER_OF_WHEEL * m_LengthScale;
	Double vDiameter2 = InnerDiameter * m_LengthScale;

	aGraphics.setColor(tireColor);

	// The tire must be filled before the hub so the hub disc covers its centre and only the ring
	// stays visible.
	aGraphics.fillOval(X_Pos1.intValue(),Y_Pos1.intValue(),vDiameter1.intValue(),vDiameter1.intValue());
	aGraphics.setColor(wheelColor);
	aGraphics.fillOval(X_Pos2.intValue(),Y_Pos2.intValue(),vDiameter2.intValue(),vDiameter2.intValue());

  }//DrawAxle

  //***********************************************************************************
  //helpers for drawing the axle masses and the axle spacings
  private void drawMass(double aMass, double aOffset, Graphics aGraphics, Color massColor) {

	aGraphics.setColor(massColor);


	Double X_Pos = (FMargin_X + aOffset) * m_LengthScale;
	Double Y_Pos = FGround * m_LengthScale;
	// The mass line hangs down from the ground and is scaled by MassScale, not by the length
	// scale. Example: 66 + 10 * 2.5 = 91 px.
	Double vBottomPos = FGround*m_LengthScale + MassScale * aMass;

	aGraphics.drawLine(X_Pos.intValue(),Y_Pos.intValue(),X_Pos.intValue(),vBottomPos.intValue());

	//Handle text
	Double Text_Pos_X = (FMargin_X + aOffset)*m_LengthScale - 12.0;
	Double Text_Pos_Y = vBottomPos +  FONT_SIZE + 1.0 ;
	Double vMass = new Double(aMass);
	String vStrMass = vFormat.format(vMass);
	aGraphics.drawString(vStrMass, Text_Pos_X.intValue(), Text_Pos_Y.intValue());

  }//drawMass

  private void drawDimensions(Axle aAxle, double aOffset, Graphics aGraphics, Color spacingColor) {
	Double Text_Pos_X = (FMargin_X + aOffset - aAxle.getSpacing() / 2.0) * m_LengthScale - 12.0;
	Double Text_Pos_Y = FGround*m_LengthScale +  FONT_SIZE + 1.0;
	Double vLength = new Double(aAxle.getSpacing());
	aGraphics.setColor(spacingColor);

	String vStrLength = vFormat.format(vLength);
	aGraphics.drawString(vStrLength, Text_Pos_X.intValue(), Text_Pos_Y.intValue());
  } //drawDimensions

  /**
   * Drawing settings
   */
  private int FONT_SIZE = 11;  // used for printing
  private double FGround = 2.2;  // position of the ground; used as Y value...
  private double m_LengthScale = 30; // screen pixels per meter
  private double MassScale = 10.0; // screen pixels per kg.

  private boolean m_DrawMasses = true;
  private boolean m_DrawDimensions = true;
  private double DEFAULT_DIAMETER_OF_WHEEL = 1.0; //default to 1 meter... 
  private double THICKNESS_OF_WHEEL = 0.1;

  /**
   * X position of left edge of screen left... if wheels are drawn
   * they may appear to be cut off
   */

  private double FMargin_X = DEFAULT_DIAMETER_OF_WHEEL / 2.0 + THICKNESS_OF_WHEEL;

  /**
   * Two decimals, e.g. 2.5 prints as "2.50".
   */
  private DecimalFormat vFormat = new DecimalFormat("0.00");

}//VehicleRenderer
