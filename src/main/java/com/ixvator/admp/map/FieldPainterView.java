/*
 * Runs the map's interactive editing of an agro field or a polygon geo zone, driven by the model's
 * EDITING_AGRO_FIELD and EDIT_POLYGON_POI params. Setting either param to an object opens a
 * session: the shape is loaded into the inherited MapFieldPainter drawing state, a floating dialog
 * is shown, and a per-session FieldChangedListener is built that writes the result back into that
 * object. While the user draws, the painter's own fieldChanged callback keeps eField's points
 * current. Save pushes the points through the session listener, raises SAVE_AGRO_FIELDS with
 * eField and then nulls the editing param, which comes back here as a null value and tears the
 * session down. init must run before any model update, because paramsUpdated reads the stored
 * model.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.PolygonPOI;
import com.ixvator.admp.util.GeoLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class FieldPainterView extends MapFieldPainter implements MView, MModelListener, FieldChangeListener {
    private static final Log log = LogFactory.getLog(FieldPainterView.class);
    private MModel model;
    private AgroField eField;
    private boolean enabled;
    private FieldChangedListener listener;
    private EditFieldDialog editingDialog;
    private MModel.Param editingObjectModelProperty;
    private JXMapViewer map;

    public FieldPainterView() {
        // The last colour is translucent (alpha 100 of 255); setListener(this) routes the
        // painter's drawing callbacks into the three-argument fieldChanged below.
        super(Color.ORANGE.darker(), new Color(0, 0, 255, 100), new Color(0, 0, 255), new Font("Dialog", Font.BOLD, 24));
        setListener(this);
    }

    @Override
    public void destroy(JXMapViewer map, MModel model) {
        // The dialog is a separate window, so it is disposed here; dropping the painter alone
        // would leave it on screen.
        if (editingDialog != null) editingDialog.dispose();
        editingDialog = null;
        super.destroy(map);
        this.map = null;
        // Unregisters from the model passed in, not from the stored field, which is cleared only
        // afterwards.
        model.removeMModelListener(this);
        this.model = null;
    }

    @Override
    public void init(JXMapViewer map, MModel model) {
        super.init(map);
        this.map = map;
        this.model = model;
        model.addMModelListener(this);
    }

    @Override
    public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
        boolean agroFieldEditing = false;
        boolean polygonPOIEditing = false;
        for (MModel.Param p : updatedParams) {
            if (p == MModel.Param.EDITING_AGRO_FIELD) {
                agroFieldEditing = true;
            }
            else if (p == MModel.Param.EDIT_POLYGON_POI) {
                polygonPOIEditing = true;
            }
        }
        if (agroFieldEditing) {
            MModel.DisplayMode mode = (MModel.DisplayMode) model.getParam(MModel.Param.DISPLAY_MODE);
            final AgroField agroField = (AgroField) model.getParam(MModel.Param.EDITING_AGRO_FIELD);
            if (agroField != null) {
                // An open session is ended first by asking the model to clear EDITING_AGRO_FIELD,
                // before eField is replaced.
                if (eField != null) cancelAgroFieldEditing();
                eField = agroField;
                areaPainted = true;
                editingObjectModelProperty = MModel.Param.EDITING_AGRO_FIELD;
                // Captures this session's field, so Save marks it dirty and copies the drawn
                // points and area into it.
                listener = new FieldChangedListener() {
                    @Override
                    public void fieldChanged(List<GeoPosition> fieldData, double area) {
                        agroField.setDirty(true);
                        agroField.setPoints(fieldData);
                        agroField.setArea(area);
                    }
                };
                // Fewer than three points (null, or e.g. 2 points) counts as a new shape and picks
                // the "draw" wording; true disables the view button.
                editingDialog = getDialog(agroField.getPoints() == null || agroField.getPoints().size() <= 2, true);
                editingDialog.setVisible(true);
                setEnabled(true);
                // With three or more points the polygon is loaded for editing and the map is
                // fitted to it; otherwise reset() clears the painter so drawing starts fresh.
                if (agroField.getPoints() != null && agroField.getPoints().size() > 2) {
                    setEditingField(agroField.getPoints());
                    GeoLib.moveMapToFitPoints(agroField.getPoints(), model, false);
                }
                else reset();
            }
            else cancellEditingOperation();
        }
        else if (polygonPOIEditing) {
            MModel.DisplayMode mode = (MModel.DisplayMode) model.getParam(MModel.Param.DISPLAY_MODE);
            final PolygonPOI polygonPOI = (PolygonPOI) model.getParam(MModel.Param.EDIT_POLYGON_POI);
            if (polygonPOI != null) {
                if (eField != null) cancelAgroFieldEditing();
                // The zone's points are wrapped in a new AgroField flagged as not an agro field,
                // so Save can send it through SAVE_AGRO_FIELDS like a field.
                eField = new AgroField();
                eField.setPoints(polygonPOI.getPoints());
                eField.setIsAgroField(false);
                editingObjectModelProperty = MModel.Param.EDIT_POLYGON_POI;
                listener = new FieldChangedListener() {
                    @Override
                    public void fieldChanged(List<GeoPosition> fieldData, double area) {
                        polygonPOI.setPoints(fieldData);
                        // The zone colour comes from the border colour, which the colour chooser
                        // sets through RGBField.
                        polygonPOI.setColor(getRGBField());
                    }
                };
                editingDialog = getDialog(polygonPOI.getPoints() == null || polygonPOI.getPoints().size() <= 2, false);
                editingDialog.setVisible(true);
                setEnabled(true);
                if (polygonPOI.getPoints() != null && polygonPOI.getPoints().size() > 2) {
                    setEditingField(polygonPOI.getPoints());
                    GeoLib.moveMapToFitPoints(polygonPOI.getPoints(), model, false);
                }
                else reset();
            }
            else cancellEditingOperation();
        }
    }

    /**
     * Clears every piece of session state, so a later update starts from nothing; the dialog is
     * disposed only if it is still showing.
     */
    private void cancellEditingOperation() {
        log.info("cancell editing operation");
        areaPainted = false;
        if (editingDialog != null && editingDialog.isShowing()) editingDialog.dispose();
        editingDialog = null;
        eField = null;
        listener = null;
        reset();
        setEnabled(false);
    }

    /**
     * The first word switches between a prompt to draw a new shape and a prompt to edit an
     * existing one; the second names a field or a geo zone.
     */
    private EditFieldDialog getDialog(boolean isNew, boolean isAgroField) {
        String label = "<html>" + (isNew ? "Нарисуйте " : "Отредактируйте ") + (isAgroField ? "поле " : "гео зону ") +
                "с помощью<br>мышки и нажмите кнопку \"Сохранить\"</html>";
        return new EditFieldDialog(map, label, isAgroField);
    }

    private void cancelPOIEditing() {
        areaPainted = false;
        model.setParam(MModel.Param.EDIT_POLYGON_POI, null);
    }

    private void cancelAgroFieldEditing() {
        areaPainted = false;
        model.setParam(MModel.Param.EDITING_AGRO_FIELD, null);
    }

    @Override
    public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing, boolean lastpointPressed) {
        eField.setPoints(fieldData);
    }

    /**
     * Example: red (255,0,0) gives a fill of (255,0,0,100) and an opaque red border.
     */
    protected void RGBField(Color c) {
        setFillColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
        setBorderColor(c);
    }

    /**
     * Returns the opaque colour last given to RGBField, or the constructor's border colour if none
     * was set.
     */
    protected Color getRGBField() {
        return getBorderColor();
    }

    private interface FieldChangedListener {
        void fieldChanged(List<GeoPosition> fieldData, double area);
    }

    private class EditFieldDialog extends JDialog {
        public EditFieldDialog(Component parent, String label, boolean isAgroField) {
            // Owned by the window holding the map; it is not made modal, so the map stays usable
            // for drawing.
            super(SwingUtilities.windowForComponent(parent));

            JButton edit = new JButton("Редактировать вид");
            edit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The colour chooser opens only during a session, and its opening is deferred
                    // to a later event-queue turn.
                    if (editingObjectModelProperty != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ColorChooser.createAndShowGUI(FieldPainterView.this, EditFieldDialog.this);
                            }
                        });
                    }
                }
            });
            // Colour editing applies only to geo zones, so the button is disabled for agro fields.
            if (isAgroField) edit.setEnabled(false);
            final JButton ok = new JButton("Сохранить");
            ok.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (listener != null)
                        listener.fieldChanged(eField.getPoints(), getArea() * 100);
                    if (editingObjectModelProperty != null) {
                        ok.setEnabled(false);
                        model.setParam(MModel.Param.SAVE_AGRO_FIELDS, eField, true);
                        // Clearing the param makes paramsUpdated see null and run
                        // cancellEditingOperation, which closes this dialog.
                        model.setParam(editingObjectModelProperty, null);
                        ok.setEnabled(true);
                    }
                }
            });

            getContentPane().add(new JLabel(label), BorderLayout.NORTH);
            getContentPane().add(edit, BorderLayout.CENTER);
            getContentPane().add(ok, BorderLayout.SOUTH);
            pack();
            setLocationRelativeTo(parent);
            // Shifts the centred dialog right by half the map's width.
            setLocation((int) (getLocation().getX() + parent.getWidth() / 2), (int) getLocation().getY());
            setAlwaysOnTop(true);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Closing from the title bar clears the editing param, which ends the session
                    // the same way as Save but without saving.
                    if (editingDialog != null && editingObjectModelProperty != null)
                        model.setParam(editingObjectModelProperty, null);
                }
            });
        }
    }
}
