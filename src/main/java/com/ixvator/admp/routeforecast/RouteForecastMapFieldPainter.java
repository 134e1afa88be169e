package com.ixvator.admp.routeforecast;

import com.ixvator.admp.util.GeoLib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * Пэинтер редактируемого поля на карте
 *
 */
public class RouteForecastMapFieldPainter extends AbstractPainter<JXMapViewer> {

	private static final Log log = LogFactory.getLog(RouteForecastMapFieldPainter.class);

	/**
	 * Формат вывода площади
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	static {
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(true);
	}

	/**
	 * Шрифт для вывода площади поля
	 */
	private final Font areaFont;

	/**
	 * Цвет шрифта для вывода площади поля
	 */
	private final Color textColor;

	/**
	 * Цвет заполнения поля
	 */
	private final Color fillColor;

	/**
	 * Цвет границы поля
	 */
	private final Color borderColor;

	/**
	 * В этой переменной хранить редактируемое поле...
	 */
	private Field editingField;

	private FieldMouseAdapter mouseAdapter = new FieldMouseAdapter();

	private JXMapViewer map;

	private Rectangle2D mapBounds;
	
	private boolean enabled = false;

	/**
	 * Площадь поля 
	 */
	private double area;

	/**
	 * Центр и масштаб карты при прошлой прорисовке
	 */
	private int oldZoom;
	private Point2D oldCenter = new Point(0, 0);
	private int oldWidth;
	private int oldHeight;

	private RouteForecastFieldChangeListener listener;

	/** <code>true</code> - выводить на карте площадь поля. */
	protected boolean areaPainted;

	/**
	 * Конструктор
	 * 
	 * @param textColor Цвет шрифта для вывода площади поля
	 * @param fillColor Цвет заполнения поля
	 * @param borderColor Цвет границы поля
	 * @param textFont Шрифт для вывода площади поля 
	 */
	public RouteForecastMapFieldPainter(Color textColor, Color fillColor, Color borderColor, Font textFont) {
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
		this.areaFont = textFont;
	}

	public void init(JXMapViewer map) {
		this.map = map;
	}

	public void destroy(JXMapViewer map) {
		// After this, reset, setEditingField and setEnabled cannot be used until init is called
		// again.
		setEnabled(false);
		this.map = null;
	}

	/**
	 * Обновить отступ координат карты от видимого участка 
	 */
	private void updateMapBounds() {
		// A zoom change rescales every pixel coordinate, so the offset is rebuilt from scratch
		// rather than shifted.
		if (oldZoom != map.getZoom() || oldWidth != map.getWidth() || oldHeight != map.getHeight()) {
			mapBounds = GeoLib.getMapBounds(map);
			oldZoom = map.getZoom();
			oldCenter = map.getCenter();
			oldWidth = map.getWidth();
			oldHeight = map.getHeight();
		} else {
			if (!oldCenter.equals(map.getCenter())) {
				Point2D newCenter = map.getCenter();
				((Rectangle2D.Double) mapBounds).x = ((Rectangle2D.Double) mapBounds).x
						+ (newCenter.getX() - oldCenter.getX());
				((Rectangle2D.Double) mapBounds).y = ((Rectangle2D.Double) mapBounds).y
						+ (newCenter.getY() - oldCenter.getY());
				oldCenter = newCenter;
			}
		}
	}

	@Override
	protected void doPaint(Graphics2D g, final JXMapViewer map, int width, int height) {

		// Если карту сдвинули или сменили масштаб - пересчитаем отступ
		// и экранные координаты поля
		if (oldZoom != map.getZoom() || !oldCenter.equals(map.getCenter()) || oldWidth != map.getWidth()
				|| oldHeight != map.getHeight()) {
			// This runs before the enabled check, so screen positions stay in step with the map
			// even while editing is off.
			updateMapBounds();
			if (editingField != null) {
				editingField.update2DPositions(map, mapBounds);
			}
		}

		// Если не редактируем поле - не рисуем
		if ((!enabled) || (editingField == null)) {
			return;
		}

		// Нарисуем результат редактирования
		if (editingField.getPolygon().npoints > 1) {
			g.setColor(fillColor);
			g.fill(editingField.getPolygon());
			g.setColor(borderColor);
			g.draw(editingField.getPolygon());
		}
		// А теперь - точки
		for (FieldPoint p : editingField.getPoints()) {
			g.fillOval((int) (p.getX() - FieldPoint.VISIBLE_SIZE / 2.), (int) (p.getY() - FieldPoint.VISIBLE_SIZE / 2.),
					FieldPoint.VISIBLE_SIZE, FieldPoint.VISIBLE_SIZE);
		}

		// ... и площадь:
		if (areaPainted) {
			// Если площадь и шрифт для печати - то покажем по центру
			// Ну... примерно по центру - сложно найти центр не выпуклого полигона 
			if (areaFont != null && area > 0) {
				// The text shows area times 100, with at most one fractional digit and
				// default-locale grouping; for example, 0.1234 becomes "12.3га".
				String text = nf.format(area * 100) + "га";
				Rectangle2D stringBounds = g.getFontMetrics(areaFont).getStringBounds(text, g);
				@SuppressWarnings("unused") float yDelta = g.getFontMetrics(areaFont).getLineMetrics(text, g).getAscent();
				Rectangle2D shapBounds = editingField.getPolygon().getBounds2D();
				// The text is centred horizontally on the bounding box, with the baseline at the
				// box's vertical centre.
				double x = shapBounds.getCenterX() - stringBounds.getWidth() / 2;
				double y = shapBounds.getCenterY();
				g.setFont(areaFont);
				g.setColor(textColor);
				g.drawString(text, (float) x, (float) y);
			}
		}

	}

	/**
	 * Обработчик событий мыши
	 */
	private class FieldMouseAdapter extends MouseAdapter {

		/** Состояние перемещения по карте до начала работы с точкой поля */
		private boolean initialMapPanFlag;

		@Override
		public void mousePressed(MouseEvent e) {
			log.info("Заходим в нажатие клавиши");
			// Если поле уже есть...
			if (editingField != null) {
				// ...проверим, может эту точку уже взять в руки?
				if (editingField.setPointForDragging(e.getPoint())) {
					// Panning is off while a point is held, so the drag moves the point rather
					// than the map; mouseReleased restores the saved state.
					initialMapPanFlag = map.isPanEnabled();
					map.setPanEnabled(false);
				} else {
					// Попробуем добавить точку? Если удалось (мышь рядом с существующей линией)
					// то выключить перемещение по карте на время перетаскивания
					if (editingField.insertPoint(e.getPoint(), getGeoPosition(e.getPoint()))) {
						initialMapPanFlag = map.isPanEnabled();
						map.setPanEnabled(false);
						map.repaint();
					}
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			log.info("Заходим в отпуск клавиши");
			// Если перетаскиваем точку - "оттащим" её и включим перемещение по карте
			if (editingField != null && editingField.isPointDraggingMode()) {
				editingField.fixDraggedPoint();
				map.setPanEnabled(initialMapPanFlag);
			}
		}

		/**
		 * Координаты SWING компонента перевести в координаты геоданных 
		 * 
		 * @param screenPoint Точка на экране
		 */
		private GeoPosition getGeoPosition(Point screenPoint) {
			if (mapBounds == null) {
				// Covers a click that happens before the first paint has computed the offset.
				mapBounds = GeoLib.getMapBounds(map);
			}
			// Component pixel plus the map offset gives the world pixel at the current zoom.
			return map.getTileFactory() // 
					.pixelToGeo(
							new Point((int) (screenPoint.getX() + mapBounds.getX()),
									(int) (screenPoint.getY() + mapBounds.getY())), map.getZoom());
		}

		@Override
		public void mouseClicked(MouseEvent e) {

			log.info("Заходим в нажатие и отпуск клавиши ");
			if (e.getButton() == MouseEvent.BUTTON1) {

				// Одиночный клик - добавляем вершину, двойной - завершаем рисование
				if (e.getClickCount() == 1) {
					GeoPosition position = getGeoPosition(e.getPoint());
					// Если это первая вершина - стартуем режим рисования
					if (editingField == null) {
						// The first click adds the point twice. The first call only creates the
						// working point; the second fixes it as vertex 0 and creates a new working
						// point that follows the mouse.
						editingField = new Field(RouteForecastMapFieldPainter.this);
						// Нам надо добавить две точки - последнюю "рабочую" и точку 
						// экрана в которой поставили курсор
						editingField.newPoint(e.getPoint(), position);
						editingField.newPoint(e.getPoint(), position);
					} else if (editingField.isInitialDrawMode()) {
						// А если не первая - решаем - добавлять или нет?
						// Не добавлять, если ткнули мышью в существующую точку
						if (!editingField.isOverExistingPoint(e.getPoint())) {
							// Засовываем точку на место "рабочей", а точку мыши - засовываем
							// в качестве "рабочей"
							editingField.newPoint(e.getPoint(), position);
						}
					}
				} else if (e.getClickCount() > 1) {
					// При двойном клике, если мы уже рисуем, - то завершим рисовать
					editingField.fixLastPoint();
				}
				map.repaint();
				return;
			}

			// А если правая клавиша - то удаляем точку
			if (e.getButton() == MouseEvent.BUTTON3) {
				// Удаляем только вне режимов рисования и перетаскивания
				if (editingField != null && !editingField.isInitialDrawMode() && !editingField.isPointDraggingMode()) {
					// Removal refuses at three points or fewer, so at least three always remain.
					if (editingField.removePoint(e.getPoint())) {
						map.repaint();
						return;
					}
				}
			}
		}

		/**
		 * Передвинуть текущую точку за мышью и перерисовать карту
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			if (editingField != null) {
				editingField.moveEditingPointTo(e.getPoint(), getGeoPosition(e.getPoint()));
			}
			map.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// Dragging follows the same path as moving, so a held point tracks the mouse.
			mouseMoved(e);
		}

	}

	/**
	 * Редактируемое поле на карте
	 *
	 */
	private static class Field {

		/**
		 * Имя поля
		 */
		@SuppressWarnings("unused")
		private String name;

		/**
		 * Точки поля на экране посчитанные в пикселях
		 */
		private List<FieldPoint> points = new ArrayList<FieldPoint>();

		/**
		 * Редактируемая точка - перетаскиваемая или новая, ещё не закреплённая
		 * 
		 * @see #editingPointIndex
		 */
		private FieldPoint editingPoint;

		/**
		 * Номер редактируемой точки в {@link #points} <br/>
		 * Если число где-то в пределах {@link #points}<br/> 
		 * значит идёт процесс перетаскивания<br/> 
		 * Если на краине списка <br/>
		 * значит ставится новая точка <br/>
		 * Если -1, то точки не редактируются
		 */
		private int editingPointIndex = -1;

		/**
		 *Regular polygon instance - based on {@link #points} and {@link #editingPoint} 
		 */
		private Polygon polygon = new Polygon();

		private RouteForecastMapFieldPainter painter;

		public Field(RouteForecastMapFieldPainter painter) {
			this.painter = painter;
		}

		public Field(RouteForecastMapFieldPainter painter, List<GeoPosition> data) {
			this.painter = painter;
			// With null or at most two positions the field is left empty. Otherwise painter.map
			// must already be set; the offset is computed here if no paint has done it yet.
			if (data == null || data.size() <= 2) {
				return;
			}
			for (GeoPosition position : data) {
				FieldPoint fp = new FieldPoint(new Point(0, 0), position);
				points.add(fp);
			}
			if (painter.mapBounds == null) {
				painter.mapBounds = GeoLib.getMapBounds(painter.map);
			}
			update2DPositions(painter.map, painter.mapBounds);
		}

		/**
		 * Добавить новую точку - значит тут же поменять позицию для редактирования
		 */
		void newPoint(Point p, GeoPosition position) {
			// Зафиксируем текущую точку, если сейчас рисуем начальное поле
			if (isInitialDrawMode()) {
				points.add(editingPoint);
				editingPointIndex = points.size();
				notifyListener();
			}
			// Запомним новую точку установленную курсором и отметим её на полигоне
			editingPoint = new FieldPoint(p, position);
			polygon.addPoint((int) editingPoint.getX(), (int) editingPoint.getY());
			// Укажем номер точки для отметки
			editingPointIndex = points.size();
		}

		/**
		 * Передвинуть текущую точку по экрану
		 */
		void moveEditingPointTo(Point p, GeoPosition position) {
			if (editingPoint != null) {
				editingPoint.setLocation((int) p.getX(), (int) p.getY());
				editingPoint.setPosition(position);
				// The polygon is written in place, so editingPointIndex must match the polygon's
				// order: the last entry while drawing, and the same index as in points while
				// dragging.
				polygon.xpoints[editingPointIndex] = (int) p.getX();
				polygon.ypoints[editingPointIndex] = (int) p.getY();
				// Needed because the arrays were changed directly; without it the polygon keeps
				// its old cached bounds.
				polygon.invalidate();
			}
		}

		/**
		 * Закрепить текущую точку
		 */
		void fixLastPoint() {
			// A double click with fewer than three fixed points is ignored, and drawing goes on.
			if (isInitialDrawMode() && points.size() > 2) {
				// Если и так последняя в списке - не зачем добавлять! Последовательное
				// нажатие мыши в одной точке приводит к такому эффекту, поэтому этот
				// if необходим!
				if (!editingPoint.getLocation().equals(points.get(points.size() - 1).getLocation())) {
					points.add(editingPoint);
				}
				editingPoint = null;
				editingPointIndex = -1;
				updatePolygon();
				notifyListener();
			}
		}

		/**
		 * Проверить что нажатием мыши задевается существующая точка
		 */
		boolean isOverExistingPoint(Point mouseLocation) {
			for (FieldPoint fp : points) {
				if (fp.contains(mouseLocation)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Сделать точку под мышью текущей для перетаскивания
		 * 
		 * @return <code>true</code>, если точка захвачена
		 */
		boolean setPointForDragging(Point mouseLocation) {
			if (editingPoint == null) {
				// Попробуем зацепить точку среди списка
				for (int i = 0; i < points.size(); i++) {
					FieldPoint fp = points.get(i);
					if (fp.contains(mouseLocation)) {
						editingPoint = fp;
						editingPointIndex = i;
						return true;
					}
				}
				return false;
			} else {
				// Уже редактируется другая точка
				return false;
			}
		}

		void fixDraggedPoint() {
			if (isPointDraggingMode()) {
				editingPoint = null;
				editingPointIndex = -1;
				notifyListener();
			}
		}

		boolean isPointDraggingMode() {
			if (editingPoint != null && editingPointIndex >= 0 && editingPointIndex < points.size()) {
				return true;
			}
			return false;
		}

		boolean isInitialDrawMode() {
			if (editingPoint != null && editingPointIndex == points.size()) {
				return true;
			}
			return false;
		}

		/**
		 * Проверим - не попала ли мышка на линию поля - если да, то создадим точку 
		 * в нужном сегменте и поставим её на перемещение мышью
		 */
		boolean insertPoint(Point p, GeoPosition position) {
			// Проверим что мы не тащили а то будем тащить ДВЕ ТОЧКИ!
			if (isInitialDrawMode() || isPointDraggingMode()) {
				return false;
			}
			// Пройдёмся по рёбрам и найдём, какое ребро мы задеваем
			for (int i = 0; i < points.size(); i++) {
				// Edge i runs from the previous point to point i; for i == 0 it is the closing
				// edge from the last point back to the first.
				FieldPoint A = i == 0 ? points.get(points.size() - 1) : points.get(i - 1), // 
				B = points.get(i);

				double minX, minY, maxX, maxY;
				minX = Math.min(A.getX(), B.getX());
				minY = Math.min(A.getY(), B.getY());
				maxX = Math.max(A.getX(), B.getX());
				maxY = Math.max(A.getY(), B.getY());

				// Первое условие: попадает-ли координата (мышки) в прямоугольник построенный по A-B
				if (!(minX - 4 <= p.getX() && p.getX() <= maxX + 4 && minY - 4 <= p.getY() && p.getY() <= maxY + 4)) {
					continue;
				}
				{
					// Второе условие: попадает-ли мышь (с разумной погрешностью) на линию?
					// Отклонение точки от прямой должно быть меньше 4 pixels
					// (расстояние от точки P(p.getX(), p.getY()) до прямой ax+by+c=0)

					double a, b, c, d;

					a = B.getY() - A.getY();
					b = A.getX() - B.getX();

					// a, b and c describe the line through A and B, so d is the signed pixel
					// distance of the mouse from it. With A(0,0), B(10,10) and P(5,7): a = 10, b =
					// -10, c = 0, d = -20 / 14.14 ≈ -1.41, so a point is inserted.
					c = A.getX() * (A.getY() - B.getY()) + A.getY() * (B.getX() - A.getX());

					// Отклонение точки от прямой
					d = (a * p.getX() + b * p.getY() + c) / Math.sqrt(a * a + b * b);
					if (Math.abs(d) < 4) {
						FieldPoint newPoint = new FieldPoint(p, position);
						// Inserting at index i puts the new point between A and B (at the front
						// for the closing edge), and dragging starts at once on that index.
						points.add(i, newPoint);
						updatePolygon();
						editingPoint = newPoint;
						editingPointIndex = i;
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Перенести точки в полигон...
		 */
		private void updatePolygon() {
			// The working point is added only during initial drawing; a dragged point is already
			// in points.
			int arraySize = points.size() + (editingPoint == null || editingPointIndex != points.size() ? 0 : 1);
			int[] xpoints = new int[arraySize], ypoints = new int[arraySize];
			for (int j = 0; j < points.size(); j++) {
				xpoints[j] = points.get(j).x;
				ypoints[j] = points.get(j).y;

			}
			if ((editingPoint != null) && (editingPointIndex == points.size())) {
				xpoints[arraySize - 1] = editingPoint.x;
				ypoints[arraySize - 1] = editingPoint.y;
			}
			polygon = new Polygon(xpoints, ypoints, arraySize);
		}

		/**
		 * Удалить точку
		 * 
		 * @return <code>true</code>, если точка удалена
		 */
		boolean removePoint(Point mouseLocation) {
			// Удалим точку из списка, если она есть
			// Удаляем, когда точек больше 3
			if (points.size() < 4) {
				return false;
			}
			for (Iterator<FieldPoint> it = points.iterator(); it.hasNext();) {
				FieldPoint point = it.next();
				if (point.contains(mouseLocation)) {
					it.remove();
					updatePolygon();
					notifyListener();
					return true;
				}
			}
			return false;
		}

		public Polygon getPolygon() {
			return polygon;
		}

		/**
		 * Только для отображения и проверок на попадание
		 */
		public List<FieldPoint> getPoints() {
			// Returns the live list; callers must not change it.
			return points;
		}

		/**
		 * Пересчитать экранные координаты точек по их геопозициям
		 */
		void update2DPositions(final JXMapViewer map, Rectangle2D mapBounds) {
			for (FieldPoint p : points) {
				Point2D point = map.getTileFactory().geoToPixel(p.getPosition(), map.getZoom());
				// World pixel minus the map offset gives the component pixel.
				int x = (int) (point.getX() - mapBounds.getX());
				int y = (int) (point.getY() - mapBounds.getY());
				p.setLocation(x, y);
			}
			updatePolygon();
		}

		/**
		 * Оповестить всех заинтересованных о рисовании и передать новый список точек
		 */
		private void notifyListener() {
			painter.fieldDataChagned(toGeoList(this));
		}

	}

	/**
	 * Расширяем точку поля, чтобы она была связана и с геоданными
	 */
	public static class FieldPoint extends Point {

		/** Визуальный размер точки */
		public static final int VISIBLE_SIZE = 10;

		/** Границы точки - для проверки попадания */
		private Rectangle bounds;

		/** Позиция для рисования поля на карте */
		private GeoPosition position;

		public FieldPoint(Point p, GeoPosition position) {
			super(p);
			this.position = position;
			// This is a hit square of VISIBLE_SIZE centred on the point; with 10 it spans from -5
			// to +4 pixels in each direction.
			this.bounds = new Rectangle(x - VISIBLE_SIZE / 2, y - VISIBLE_SIZE / 2, VISIBLE_SIZE, VISIBLE_SIZE);
		}

		// Попадает ли точка в границы
		public boolean contains(Point p) {
			return bounds.contains(p);
		}

		@Override
		public void setLocation(Point p) {
			super.setLocation(p);
			this.bounds.setLocation((int) (p.getX() - VISIBLE_SIZE / 2.), (int) (p.getY() - VISIBLE_SIZE / 2.));
		}

		@Override
		public void setLocation(int x, int y) {
			super.setLocation(x, y);
			this.bounds.setLocation(x - VISIBLE_SIZE / 2, y - VISIBLE_SIZE / 2);

		}

		public GeoPosition getPosition() {
			return position;
		}

		public void setPosition(GeoPosition position) {
			this.position = position;
		}

	}

	/**
	 * Очистить {@link #editingField} и обновить карту  
	 */
	public void reset() {
		editingField = null;
		area = 0;
		this.map.repaint();
	}

	/**
	 * Установить поле. 
	 * 
	 * @param data точки, отображающие контур поля
	 */
	public void setEditingField(List<GeoPosition> data) {
		editingField = new Field(this, data);
		// The area is taken from the given data even when the field is left empty because there
		// are two or fewer points.
		area = GeoLib.getArea(data);
		this.map.repaint();
	}

	public void setEnabled(boolean enabled) {
		// Listeners are added or removed only when the state actually changes, so repeated calls
		// never register the adapter twice. init must have been called first.
		if (enabled && !this.enabled) {
	    map.addMouseListener(mouseAdapter);
	    map.addMouseMotionListener(mouseAdapter);
			this.enabled = enabled;
		} else if (!enabled && this.enabled) {
			map.removeMouseListener(mouseAdapter);
			map.removeMouseMotionListener(mouseAdapter);
			this.enabled = enabled;			
		}
	}

	/**
	 * Преобразовать поле в список геопозиций
	 * 
	 * @param field Поле из пикселях на экране для преобразования в гео-список
	 * @return Список геопозиций точек или <code>null</code>, если точек меньше трёх
	 */
	private static List<GeoPosition> toGeoList(Field field) {
		if (field.getPoints().size() > 2) {
			List<GeoPosition> data = new LinkedList<GeoPosition>();
			for (FieldPoint point : field.getPoints()) {
				data.add(point.getPosition());
			}
			return data;
		}
		return null;
	}

	/**
	 * Оповестить всех заинтересованных о рисовании и передать новый список точек
	 * 
	 * @param data Новые данные поля
	 */
	protected void fieldDataChagned(List<GeoPosition> data) {
		// Если рисуя поле сформировали правильный список - 
		// переназначим площадь
		if (data != null) {
			// A null list (fewer than three points) leaves the previous area in place.
			this.area = GeoLib.getArea(data);
		}
		// Called only from Field, so editingField is non-null here. The flag is true once initial
		// drawing is over.
		if (listener != null) {
			// Второй параметр - завершено ли начальное рисование поля
			this.listener.fieldChanged(data, !editingField.isInitialDrawMode());
		}
	}

	/**
	 * Установить или убрать слушателя, который получит новый список точек поля
	 * 
	 * @param listener слушатель изменений поля
	 */
	public void setListener(final RouteForecastFieldChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Площадь поля
	 * 
	 * @return Площадь поля
	 */
	public double getArea() {
		return area;
	}

}
