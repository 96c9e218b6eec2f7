package com.dranovio.attendee.models;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.utility.Predicate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagedObjectContext {
	private final static String DEBUG_TAG = "MANAGEDOBJERROR";

	/**
	 * Static singleton instance
	 */
	private static final ManagedObjectContext instance = new ManagedObjectContext();

	/**
	 * Map from arbitrary class to arrays of objects of that class type. Remember, both
	 * {@link HelperSQLObject} and {@link LinkTable} types (as well as their subclasses) are
	 * Java-visible entities.
	 */
	private Map<Class<?>, List<? extends HelperSQLObject>> objects;

	/**
	 * List of objects that have been inserted, e.g. {@link #addObject(HelperSQLObject)}
	 */
	private List<HelperSQLObject> addedObjects;

	/**
	 * List of objects that have been updated, e.g. {@link #addUpdatedObject(HelperSQLObject)}
	 */
	private List<HelperSQLObject> updatedObjects;

	/**
	 * List of objects that have been discarded.
	 * 
	 * @see #addDeletedObject(HelperSQLObject)
	 */
	private List<HelperSQLObject> deletedObjects;
	private CSAttendeeSQL backend;
	private int openCount;

	/**
	 * Return the singleton {@link ManagedObjectContext} instance.
	 * 
	 * @return the singleton instance
	 */
	public static ManagedObjectContext getInstance() {
		return instance;
	}

	/**
	 * Create a new {@link ManagedObjectContext} and populate the list by calling
	 * {@link #loadEntities(Class, CSAttendeeSQL)} for each {@link HelperSQLObject}.
	 */
	private ManagedObjectContext() {
		objects = new HashMap<Class<?>, List<? extends HelperSQLObject>>();
		addedObjects = new ArrayList<HelperSQLObject>();
		updatedObjects = new ArrayList<HelperSQLObject>();
		deletedObjects = new ArrayList<HelperSQLObject>();
		/** opens the backend and loads all objects */
		backend = this.openBackend();
		loadEntities(Note.class, backend);
		loadEntities(Exhibitor.class, backend);
		loadEntities(Appointment.class, backend);
		loadEntities(BroadcastMessage.class, backend);
		loadEntities(Session.class, backend);
		loadEntities(Speaker.class, backend);
		loadEntities(ProductCategory.class, backend);
		loadEntities(ExhibitorLiterature.class, backend);
		loadEntities(ExhibitorPressRelease.class, backend);
		loadEntities(ExhibitorVideo.class, backend);
		loadEntities(SessionsFilterCriteria.class, backend);
		loadEntities(SessionsFilterCriteriaValue.class, backend);
		loadEntities(Booth.class, backend);
		loadEntities(Corner.class, backend);
		loadEntities(Product.class, backend);
		loadEntities(Image.class, backend);
		loadEntities(CategoryQuestion.class, backend);
		loadEntities(CategoryAnswer.class, backend);

		// LINK TABLES

		loadEntities(Appointment_Exhibitor.class, backend);
		loadEntities(Session_Speaker.class, backend);
		loadEntities(Exhibitor_Category.class, backend);
		loadEntities(Exhibitor_Literature.class, backend);
		loadEntities(Exhibitor_PressRelease.class, backend);
		loadEntities(Exhibitor_Video.class, backend);
		loadEntities(SessionsFilterCriteria_SessionsFilterCriteriaValue.class, backend);
		loadEntities(Session_FilterCriteria_FilterCriteriaValue.class, backend);
		loadEntities(Booth_Corner.class, backend);
		loadEntities(Product_Image.class, backend);
		loadEntities(Product_ExhibitorCategories.class, backend);
		loadEntities(Exhibitor_Product.class, backend);
		loadEntities(Category_Question_Answer.class, backend);
		loadEntities(Product_Category_Question.class, backend);

		// Drops openCount back to 0 and closes the backend, because everything needed afterwards
		// is held in memory.
		this.closeBackend();

		/** restores links between loaded objects */
		restoreRelationships();

	}

	/**
	 * Open the CS Attendee SQL backend if it is closed and increment the
	 * {@link #openCount} by <code>1</code>. The {@link #backend} can be closed using the
	 * {@link #closeBackend()} method. This method must be synchronized.
	 * 
	 * @return the open database interface
	 */
	public synchronized CSAttendeeSQL openBackend() {
		// Reference-counted open: only the first opener creates the backend, and later callers
		// share it. For example, open, open, close leaves the count at 1 and the backend open.
		if (backend == null) {
			backend = new CSAttendeeSQL();
		}
		openCount++;
		return backend;
	}

	/**
	 * Close the CS Attendee SQL backend if it is open <i>and</i> the closer is the last one holding
	 * the interface. This method must be synchronized.
	 */
	public synchronized void closeBackend() {
		// Closing when the count is already 0 does nothing. The backend is closed and released
		// only when the count drops from 1 to 0.
		if (openCount > 0) {
			openCount--;
			if (openCount == 0) {
				if (backend != null) {
					backend.close();
					backend = null;
				}
			}
		}
	}

	/**
	 * Load all of the entities of the specified type from disk (through the {@link #backend}).
	 * 
	 * @param type Specific class of entity that all loaded entities should be.
	 * @param backend database interface to load from
	 * 
	 * @return a list of all objects of the specified type.
	 */
	private <T extends HelperSQLObject> List<T> loadEntities(Class<T> type, CSAttendeeSQL backend) {
		List<T> entities = backend.getAllEntitiesOfType(type, this);
		objects.put(type, entities);

		return entities;
	}	

	/**
	 * NOTEME: implicit copy constructor used for result
	 * 
	 * @return a copy of all broadcast messages
	 */
	public List<BroadcastMessage> getAllBroadcastMessages() {
		// Copies the live list so callers cannot change the context's contents.
		List<BroadcastMessage> list = new ArrayList<BroadcastMessage>(getListForType(BroadcastMessage.class));
		return list;
	}

	public List<ProductCategory> getAllExhibitorCategories(){
		List<ProductCategory> list = new ArrayList<ProductCategory>(getListForType(ProductCategory.class));
		return list;
	}

	public synchronized List<BroadcastMessage> getAllBroadcastMessagesThatMatchPredicate(String pred, String sortField, boolean ascending) {
		List<BroadcastMessage> returnList = new ArrayList<BroadcastMessage>();

		List<BroadcastMessage> broadcastMessages = getListForType(BroadcastMessage.class);

		// A null or empty predicate returns every message, and no sorting happens without a
		// sortField. The result is a new list, so sorting it leaves the context's list untouched.
		// The scan holds the context lock, as the message services add to the list on their threads.
		if(pred != null && !pred.equals("")){
			Predicate predicate = new Predicate(pred, BroadcastMessage.class);
			for(BroadcastMessage bm: broadcastMessages){
				if(predicate.matches(bm)){
					returnList.add(bm);
				}
			}
		}
		else{
			returnList.addAll(broadcastMessages);
		}
		if(sortField != null && !sortField.equals("")){
			Collections.sort(returnList, new EntityComparator(sortField, ascending));
		}
		return returnList;

	}

	/**
	 * NOTEME: implicit copy constructor used for result
	 * 
	 * @return a copy of all appointments
	 */
	public List<Appointment> getAllAppointments() {
		List<Appointment> list = new ArrayList<Appointment>(getListForType(Appointment.class));
		return list;
	}

	public List<Event> getAllAppointmentsThatMatchPredicate(String pred, String sortField, boolean ascending) {
		List<Event> returnList = new ArrayList<Event>();
		List<Appointment> appointments = getListForType(Appointment.class);
		if(pred != null && !pred.equals("")){
			Predicate predicate = new Predicate(pred, Appointment.class);
			for(Appointment appt : appointments){
				if(predicate.matches(appt)){
					returnList.add(appt);
				}
			}
		}

		else{
			returnList.addAll(appointments);
		}
		if(sortField != null && !sortField.equals("")){
			Collections.sort(returnList, new EntityComparator(sortField, ascending));
		}
		return returnList;

	} 

	public List<Exhibitor> getAllExhibitorsThatMatchPredicate(String pred, String sortField, boolean ascending){
		List<Exhibitor> returnList = new ArrayList<Exhibitor>();
		List<Exhibitor> exhibitors = getListForType(Exhibitor.class);
		if(pred != null && !pred.equals("")){
			Predicate predicate = new Predicate(pred, Exhibitor.class);
			for(Exhibitor exh : exhibitors){
				if(predicate.matches(exh)){
					returnList.add(exh);
				}
			}
		}

		else{
			returnList.addAll(exhibitors);
		}
		if(sortField != null && !sortField.equals("")){
			Collections.sort(returnList, new EntityComparator(sortField, ascending));
		}
		return returnList;

	}
	/**
	 * NOTEME: implicit copy constructor used for result
	 * 
	 * @return a copy of all sessions
	 */
	public List<Event> getAllSessions() {
		List<Event> list = new ArrayList<Event>(getListForType(Session.class));
		return list;
	}

	/**
	 * Returns a list of Sessions that match the predicate
	 * The sessions returned must have a duration and a start time
	 * @param pred Predicate. If null or "", will return entire table.
	 * @param sortField Field name to sort on. If null, will not sort.
	 * @param ascending Order of sort.
	 * @return List of Sessions
	 */
	public List<Event> getAllSessionsThatMatchPredicate(String pred, String sortField, boolean ascending) {
		List<Event> returnList = new ArrayList<Event>();
		List<Session> sessions = getListForType(Session.class);
		// Filtering and sorting happen under the context lock. The list is fetched just before the
		// lock is taken.
		synchronized (this) {
			// The start-time and duration check applies only when a predicate is given. An empty
			// or null predicate returns every session.
			if(pred != null && !pred.equals("")){
				Predicate predicate = new Predicate(pred, Session.class);
				for(Session sess: sessions){
					if(sess.getDateTime() != null && sess.getDuration() != 0){
						if(predicate.matches(sess)){
							returnList.add(sess);
						}
					}
				}
			}
			else{
				returnList.addAll(sessions);
			}
			if(sortField != null && !sortField.equals("")){
				Collections.sort(returnList, new EntityComparator(sortField, ascending));
			}
			return returnList;	
		}

	}

	public List<SessionsFilterCriteria> getAllSessionsFilterCriteriaThatMatchPredicate(
			String pred, String sortField, boolean ascending){
		List<SessionsFilterCriteria> returnList = new ArrayList<SessionsFilterCriteria>();

		List<SessionsFilterCriteria> sessionFilterCriteria = getListForType(SessionsFilterCriteria.class);

		if(pred != null && !pred.equals("")){
			Predicate predicate = new Predicate(pred, SessionsFilterCriteria.class);
			for(SessionsFilterCriteria bm: sessionFilterCriteria){
				if(predicate.matches(bm)){
					returnList.add(bm);
				}
			}
		}
		else{
			returnList.addAll(sessionFilterCriteria);
		}
		if(sortField != null && !sortField.equals("")){
			Collections.sort(returnList, new EntityComparator(sortField, ascending));
		}
		return returnList;
	}

	/**
	 * Return the entire list of objects of the specified type.
	 * 
	 * @param clazz
	 *          Class of objects we wish to get the whole list for.
	 * @return the entire array of objects of the specified type.
	 */
	public <T extends HelperSQLObject> List<T> getListForType(Class<T> clazz) {
		// Returns the live list held by the context, not a copy, so callers that modify it change
		// the context. An unknown type gets an empty list registered, so later adds to that list
		// are kept.
		List<T> list = (List<T>)objects.get(clazz);
		if (list == null) {
			list = new ArrayList<T>();
			objects.put(clazz, list);
		}

		return list;
	}

	/**
	 * Add the specified object to the context if {@link #addedObjects} does not already contain the
	 * object.
	 * 
	 * @param object Object to add to the context
	 */
	public synchronized void addObject(HelperSQLObject object)
	{
		// Duplicates are detected with contains, which uses equals. An object already pending
		// insert is not added twice.
		if (addedObjects.contains(object)) {
			return;
		}
		// The list is chosen by the object's runtime class, so a subclass instance goes into its
		// own list, not its parent's.
		List<HelperSQLObject> list = (List) getListForType(object.getClass());
		list.add(object);
		addedObjects.add(object);		
	}

	/**
	 * Add a link between two objects.
	 * 
	 * @param relationshipType object relating class
	 * @param a <code>a</code> object (e.g. Appointment)
	 * @param b <code>b</code> object (e.g. Exhibitor)
	 */
	public <T extends LinkTable, E extends HelperSQLObject> void  addRelationship(Class<T> relationshipType, E a, E b)
	{
		if (a == null || b == null) {
			return;
		}

		// Links store the IDs of both sides, and an ID of 0 means the object has not been inserted
		// yet. Saving first gives new objects real IDs so the link does not record 0. save() takes
		// the lock itself, so it runs before this method's synchronized block.
		if (a.getID() == 0 || b.getID() == 0) {
			save();
		}
		synchronized (this) {
			try {
				// The link class must have a public constructor taking a ManagedObjectContext. If
				// it does not, the exception is printed and no link is added.
				Constructor<T> constructor = relationshipType.getConstructor(ManagedObjectContext.class);
				T link = constructor.newInstance(this);
				// Each ID is stored under the runtime class of its object, so lookups must use the
				// same classes.
				link.setID(a.getClass(), a.getID());
				link.setID(b.getClass(), b.getID());
				addObject(link);
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Add a link between two objects and return the created link.
	 *
	 * @param relationshipType object relating class
	 * @param a <code>a</code> object (e.g. Appointment)
	 * @param b <code>b</code> object (e.g. Exhibitor)
	 */
	public <T extends LinkTable, E extends HelperSQLObject> T  addRelationship(Class<T> relationshipType, E a, E b, boolean toOverload)
	{
		// Stays null when either side is null or construction of the link fails.
		T link = null;
		if (a == null || b == null) {
			return link;
		}

		if (a.getID() == 0 || b.getID() == 0) {
			save();
		}
		synchronized (this) {
			try {
				Constructor<T> constructor = relationshipType.getConstructor(ManagedObjectContext.class);
				link = constructor.newInstance(this);
				link.setID(a.getClass(), a.getID());
				link.setID(b.getClass(), b.getID());
				addObject(link);
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return link;
	}

	/**
	 * Add a link between three objects.
	 * 
	 * @param relationshipType object relating class
	 * @param a <code>a</code> object
	 * @param b <code>b</code> object
	 * @param c <code>c</code> object
	 */
	public <T extends LinkTable, E extends HelperSQLObject> void  addDoubleRelationships(Class<T> relationshipType, E a, E b, E c)
	{
		if (a == null || b == null || c == null) {
			return;
		}

		// Same rule as the two-sided form: any unsaved side triggers a save before its ID is
		// copied into the link.
		if (a.getID() == 0 || b.getID() == 0 || c.getID() == 0) {
			save();
		}
		synchronized (this) {
			try {
				Constructor<T> constructor = relationshipType.getConstructor(ManagedObjectContext.class);
				T link = constructor.newInstance(this);
				link.setID(a.getClass(), a.getID());
				link.setID(b.getClass(), b.getID());
				link.setID(c.getClass(), c.getID());
				addObject(link);
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}		
	}	

	/**
	 * Holds the context's lock while it writes through the backend, as save() does: the locks are
	 * always taken context first, then the backend.
	 */
	public synchronized void addNotesToExhibitor(Exhibitor exh, Note note){
		CSAttendeeSQL backend = openBackend();
		long noteID = 0;
		
		// When the exhibitor already has a note, the given note is written back under its own id.
		// Otherwise the note is inserted directly, bypassing addedObjects, and it is also appended
		// to the in-memory Note list.
		if(exh.getNoteID() > 0){
			noteID = note.id;
			backend.updateObject(note);
		}
		else{
			noteID = backend.insertObject(note);
			note.setID(noteID);
			List<Note> list = getListForType(Note.class);
			list.add(note);
		}

		exh.setNoteID(noteID);
		exh.setRecordDirty(true);

		// The backend is closed before save(), which opens and closes it on its own.
		this.closeBackend();
		save();
	}
	
	/**
	 * Add the specified object to {@link #deletedObjects} if it does not already contain
	 * the object and remove it from the list of entities of its type.
	 * 
	 * @param object Object to mark as deleted
	 */
	public synchronized void addDeletedObject(HelperSQLObject object) {
		if (deletedObjects.contains(object)) {
			return;
		}
		deletedObjects.add(object);
		// The object leaves the in-memory list at once. Its row is removed from the database only
		// by deleteRecordsFromTable during save().
		getListForType(object.getClass()).remove(object);
	}

	public synchronized void addUpdatedObject(HelperSQLObject object) {
		// An object pending insert is skipped, because the insert will write its current state
		// anyway.
		if (updatedObjects.contains(object) ||
				 addedObjects.contains(object)) {
			return;
		}
		updatedObjects.add(object);
		// Clears the dirty flag once the object is queued, so the same change is not queued again.
		object.isRecordDirty = false;
	}


	/**
	 * Find the entity of the specified type with the specified ID by searching through all of the
	 * loaded entities of that type.
	 * @param type Type of entity we wish to search for.
	 * @param id ID of entity we wish to search for in all of the entities of the specified type.
	 * @return the entity if found; otherwise <code>null</code>.
	 */
	public <T extends HelperSQLObject> T findEntityByID(Class<T> type, long id)
	{
		for (HelperSQLObject object : getListForType(type)) {
			if (object.getID() == id) {
				return (T)object;
			}
		}

		return null;
	}

	/**
	 * Restore the relationships between the {@link HelperSQLObject}s by iterating through joined
	 * entities and setting the fields.
	 */
	private void restoreRelationships() {
		for (List<? extends HelperSQLObject> entityList : objects.values()) {
			for (HelperSQLObject entity : entityList) {
				// Only public fields are seen, because getFields returns public members only.
				for (Field field : entity.getClass().getFields()) {
					if (HelperSQLObject.isRelationship(field)) {
						if (HelperSQLObject.class.isAssignableFrom(field.getType())) {
							Class<? extends HelperSQLObject> type = (Class<? extends HelperSQLObject>) field.getType();
							JoinTable joinTable = field.getAnnotation(JoinTable.class);

							// only relationships through a join table are restored here
							if (joinTable != null) {
								try {
									field.set(entity, findEntityForRelationship(type, entity.getClass(), (Class<? extends LinkTable>) joinTable.value(), entity.getID()));
								}
								catch (IllegalAccessException e) {
									e.printStackTrace();
								}
							}
							
							// XXX: implement one-to-many entity relationship inflation
						}
						// XXX: implement one-to-many collection relationship inflation
					}
				}
			}
		}
	}	

	/**
	 * Find the entity of the specified type that is linked through the specified join type to the
	 * object of the specified type and ID.
	 * @param id ID of the object on the other side of the link
	 * @return the entity if found; otherwise <code>null</code>.
	 */
	public <T extends HelperSQLObject, J extends LinkTable> T findEntityForRelationship(Class<T> entityType,
			Class<? extends HelperSQLObject> objectType, Class<J> joinType, long id)
	{
		List<T> entities = getListForType(entityType);
		List<J> links = getListForType(joinType);

		// Each link whose objectType ID equals id is tried in turn. A link whose other side has no
		// loaded entity is skipped and the search moves on to the next link.
		for (J link : links) {
			if (link.getID(objectType) != id) {
				continue;
			}

			for (T entity : entities) {
				if (entity.getID() == link.getID(entityType)) {
					return entity;
				}
			}
		}

		return null;
	}

	public <T extends HelperSQLObject> List<T> findRelatedEntities(Class<? extends LinkTable> relationshipType, HelperSQLObject entity) {
		return findRelatedEntities(relationshipType, entity.getClass(), entity.getID());
	}

	public <T extends HelperSQLObject> List<T> findRelatedEntities(Class<? extends LinkTable> relationshipType, 
			Class<? extends HelperSQLObject> parentType, long id) 
	{
		// Index 0 of the returned columns is the parent's column and index 1 is the related
		// column; the code below relies on this order.
		JoinColumn[] columns = LinkTable.getJoinColumns(relationshipType, parentType);
		JoinColumn parentColumn = columns[0];
		JoinColumn relatedColumn = columns[1];

		String parentColumnName = parentColumn.name();
		String relatedColumnName = relatedColumn.name();
		Class<? extends HelperSQLObject> relatedType = (Class<? extends HelperSQLObject>)relatedColumn.references();

		// Get related objects from specific relation table, in id order for the binary search below.
		Cursor cursor = query(relationshipType, new String[]{relatedColumnName}, parentColumnName + "=?", new String[]{String.valueOf(id)}, relatedColumnName, true);
		int count = cursor.getCount();
		long[] ids = new long[count];

		if (cursor.moveToFirst()) {
			int i = 0;

			do {
				ids[i++] = cursor.getLong(0);
			}
			while (cursor.moveToNext());
		}

		cursor.close();

		// Build list of related objects.
		List<T> entities = new ArrayList<T>(count);

		// Results follow the order of the in-memory list, not the order of the query.
		for (HelperSQLObject entity : getListForType(relatedType)) {
			if (Arrays.binarySearch(ids, entity.getID()) >= 0) {
				entities.add((T)entity);
			}
		}

		return entities;
	}

	public List<Speaker> findAllSpeakersForSession(Session ses){
		List<Speaker> mSpeakers = new ArrayList<>();

		List<Session_Speaker> ses_spks = getListForType(Session_Speaker.class);

		for(Session_Speaker ses_spk : ses_spks){
			if(ses_spk.getID(Session.class) == ses.getID()){
				Speaker s = findSpeakerWithID(ses_spk.getID(Speaker.class));
				// The dedup check means a missing speaker contributes null to the result at most
				// once.
				if(!mSpeakers.contains(s)){
					mSpeakers.add(s);
				}
			}
		}

		return mSpeakers;
	}

	public Speaker findSpeakerWithID(Long id){
		List<Speaker> speakerList = getListForType(Speaker.class);
		for(Speaker speaker : speakerList){
			if(speaker.getID() == id){
				return speaker;
				
			}
		}
		return null;
	}
	
	/**
	 * Returns the note attached to the exhibitor, if any.
	 * @return a list holding at most one note
	 */
	public List<Note> findAllNotesForExibitor(Exhibitor exh){
		List<Note> allNotes = new ArrayList<>();
		List<Note> notes = getListForType(Note.class);
		// At most one note is returned, because the loop stops at the first match.
		for(Note n : notes){
			if(exh.getNoteID() == n.getID()){
				allNotes.add(n);
				break;
			}
		}
		return allNotes;
	}

	public Exhibitor findExhibitorByUID(String uid) {
		synchronized(this) {
			for (Exhibitor exhibitor : getListForType(Exhibitor.class)) {
				if (exhibitor.getUID().equals(uid)) {
					return exhibitor;
				}
			}
			return null;
		}
	}
	public Exhibitor findExhibitorByID(long id) {
		for (Exhibitor exhibitor : getListForType(Exhibitor.class)) {
			if (exhibitor.getID() == id) {
				return exhibitor;
			}
		}
		return null;
	}

	public ProductCategory findExhibitorCategoryByUID(String UID, String type){
		List<ProductCategory> categories = getListForType(ProductCategory.class);
		for(int i = 0; i < categories.size(); i++){
			if(categories.get(i).getUID().equals(UID) && categories.get(i).getType().equals(type)){
				return categories.get(i);
			}

		}
		return null;
	}
	
	public ProductCategory findExhibitorCategoryByID(long ID){
		List<ProductCategory> categories = getListForType(ProductCategory.class);
		for(int i = 0; i < categories.size(); i++){
			if(categories.get(i).getID() == ID){
				return categories.get(i);
			}

		}
		return null;
	}

	public ExhibitorLiterature findExhibitorLiteratureByID(String litID){
		List<ExhibitorLiterature> allLiterature = getListForType(ExhibitorLiterature.class);
		for(int i = 0; i < allLiterature.size(); i++){
			if(allLiterature.get(i).getLiteratureID().equals(litID)){
				return allLiterature.get(i);
			}

		}
		return null;
	}

	public ExhibitorPressRelease findExhibitorPressReleaseByID(String prsID){
		List<ExhibitorPressRelease> allPressRelease = getListForType(ExhibitorPressRelease.class);
		for(int i = 0; i < allPressRelease.size(); i++){
			if(allPressRelease.get(i).getPressReleaseID().equals(prsID)){
				return allPressRelease.get(i);
			}

		}
		return null;
	}

	public ExhibitorVideo findExhibitorVideoByID(String vidID){
		List<ExhibitorVideo> allVideo = getListForType(ExhibitorVideo.class);
		for(int i = 0; i < allVideo.size(); i++){
			if(allVideo.get(i).getVideoID().equals(vidID)){
				return allVideo.get(i);
			}

		}
		return null;
	}

	public List<ExhibitorLiterature> findAllLiteratureForExhibitor(Exhibitor exhibitor){
		List<ExhibitorLiterature> selectedLiterature = new ArrayList<>();
		List<Exhibitor_Literature> exhibitor_literatures = getListForType(Exhibitor_Literature.class);
		for(Exhibitor_Literature link : exhibitor_literatures){
			if(link.getID(Exhibitor.class) == exhibitor.getID()){
				ExhibitorLiterature literature = findEntityByID(ExhibitorLiterature.class, link.getID(ExhibitorLiterature.class));
				if(literature != null){
					selectedLiterature.add(literature);	
				}
			}
		}
		return selectedLiterature;
	}

	public List<ExhibitorPressRelease> findAllPressReleaseForExhibitor(Exhibitor exhibitor){
		List<ExhibitorPressRelease> selectedPressRelease = new ArrayList<>();
		List<Exhibitor_PressRelease> exhibitor_Releases = getListForType(Exhibitor_PressRelease.class);
		for(Exhibitor_PressRelease link : exhibitor_Releases){
			if(link.getID(Exhibitor.class) == exhibitor.getID()){
				ExhibitorPressRelease pressRelease = findEntityByID(ExhibitorPressRelease.class, link.getID(ExhibitorPressRelease.class));
				if(pressRelease != null){
					selectedPressRelease.add(pressRelease);
				}
			}
		}
		return selectedPressRelease;
	}

	public List<ExhibitorVideo> findAllVideoForExhibitor(Exhibitor exhibitor){
		List<ExhibitorVideo> selectedVideo = new ArrayList<>();
		List<Exhibitor_Video> exhibitor_videos = getListForType(Exhibitor_Video.class);
		for(Exhibitor_Video link : exhibitor_videos){
			if(link.getID(Exhibitor.class) == exhibitor.getID()){
				ExhibitorVideo video = findEntityByID(ExhibitorVideo.class, link.getID(ExhibitorVideo.class));
				if(video != null){
					selectedVideo.add(video);	
				}
			}
		}
		return selectedVideo;
	}

	public Appointment findAppointmentByUID(String UID){
		Appointment returnAppointment = null;

		List<Appointment> appointments = getListForType(Appointment.class);
		for(int i = 0; i < appointments.size(); i++){
			Appointment appointment = appointments.get(i);
			String appointmentUID = appointment.getUID();
			// A null appointment UID is skipped instead of being compared.
			if(appointmentUID != null && appointmentUID.equals(UID)){
				returnAppointment = appointment;
				break;
			}
		}
		return returnAppointment;
	}

	public BroadcastMessage findBroadcastMessageByUID(String UID){
		BroadcastMessage returnBroadcastMessage = null;

		List<BroadcastMessage> broadcastMessages = getListForType(BroadcastMessage.class);
		for(int i = 0; i < broadcastMessages.size(); i++){
			if(broadcastMessages.get(i).getUID().equals(UID)){
				returnBroadcastMessage = broadcastMessages.get(i);
				break;
			}
		}
		return returnBroadcastMessage;
	}

	public Session findSessionByUID(String UID){
		Session returnSession = null;

		List<Session> sessions = getListForType(Session.class);
		for(int i = 0; i < sessions.size(); i++){
			if(sessions.get(i).getUID().equals(UID)){
				returnSession = sessions.get(i);
				break;
			}
		}
		return returnSession;
	}

	public Speaker findSpeakerByUID(String uid){
		// Iterates a snapshot copy, so changes to the live Speaker list during the loop do not
		// affect it.
		CopyOnWriteArrayList<Speaker> allSpeakers = new CopyOnWriteArrayList<>(getListForType(Speaker.class));
		for(Speaker speaker : allSpeakers){
			if(speaker.getUID().equals(uid)){
				return speaker;
			}

		}
		return null;
	}

	/**
	 * Returns true only when every element is non-null and exactly of class clazz; subclasses do
	 * not count. An empty collection returns true, because 0 equals its size 0.
	 */
	public static <T> boolean find(Collection<?> arrayList, Class<T> clazz) {
		int counter = 0;
		for (Object o : arrayList) {
			if (o != null && o.getClass() == clazz) {
				counter++;
			}
		}
		return counter == arrayList.size();
	}

	public List<Speaker> getAllSpeakers(){
		List<Speaker> list = new ArrayList<>(getListForType(Speaker.class));
		return list;
	}

	/**
	 * Remove the link between two objects.
	 *
	 * @param relationshipType object relating class
	 * @param a <code>a</code> object
	 * @param b <code>b</code> object
	 */
	public <T extends LinkTable, E extends HelperSQLObject> void  removeRelationship(Class<T> relationshipType, E a, E b)
	{
		if (a == null || b == null) {
			return;
		}

		// Matches are collected first and removed afterwards, because removing inside the loop
		// would modify the list being iterated. Every matching link is removed, including
		// duplicates.
		List<LinkTable> removedLinks = new ArrayList<LinkTable>();
		synchronized(this) {
			for (LinkTable l : getListForType(relationshipType)) {
				if (a.getID() == l.getID(a.getClass()) && b.getID() == l.getID(b.getClass())) {
					// A link already queued for deletion is not queued or removed a second time.
					if (!deletedObjects.contains(l)) {
						deletedObjects.add(l);
						removedLinks.add(l);
					}
				}
			}
			getListForType(relationshipType).removeAll(removedLinks);
		}
	}

	/**
	 * Save all of the pending additions, deletions, and updates to the database.
	 */
	public synchronized void save()
	{
		// Inserts run before deletes and updates, so new rows get their IDs before anything else
		// is written. All three steps share one transaction, and setTransactionSuccessful is
		// reached only when no step threw. If a step throws, endTransaction still runs from the
		// finally block and the exception propagates.
		boolean isContextDirty = (addedObjects.isEmpty() == false ||
		                          deletedObjects.isEmpty() == false ||
		                          updatedObjects.isEmpty() == false);
		if (isContextDirty == false) {
			return;
		}
		CSAttendeeSQL backend = this.openBackend();
		backend.beginTransaction();
		try {
			if (addedObjects.isEmpty() == false) {
				for (HelperSQLObject object : addedObjects) {
					long id = backend.insertObject(object);
					object.setID(id);
					object.setRecordDirty(false);
					/* the insert already wrote the current state */
					updatedObjects.remove(object);
				}
				// The added list is cleared only after every insert has returned.
				addedObjects.clear();
			}

			if (deletedObjects.isEmpty() == false) {
				backend.deleteRecordsFromTable(deletedObjects);
			}

			if (updatedObjects.isEmpty() == false) {
				for (HelperSQLObject object : updatedObjects) {
					backend.updateObject(object);
				}
				updatedObjects.clear();
			}
			backend.setTransactionSuccessful();
		}
		finally {
			backend.endTransaction();
			closeBackend();
		}
	}

	/**
	 * Mark the object as deleted.
	 * 
	 * @param object object to delete
	 */
	public void deleteObject(HelperSQLObject object)
	{
		// Only sets the flag. save() writes nothing unless one of the pending lists is non-empty.
		object.setDeleted(true);		
	}

	/**
	 * Perform a <code>SELECT</code> query where the specified columns match the predicate.
	 * All columns in the specified table are returned if the provided columns array is
	 * <code>null</code> (a <code>SELECT *</code>). Entities are ordered on the specified column.
	 * 
	 * @param type Entity class whose table is queried
	 * @param columns A String array of column names
	 * @param predicate The SQL WHERE clause (excluding the WHERE itself)
	 * @param orderField Column of the entities to order by.
	 * @param asc Specify ascending or descending order.
	 * 
	 * @return A Cursor object, which is positioned before the first entry. Note that
	 *         Cursors are not synchronized, see the documentation for more details.
	 */
	public <T extends HelperSQLObject> Cursor query(Class<T> type, String[] columns, String predicate,
			String orderField, boolean asc)
	{
		// Opening lazily raises openCount. The returned Cursor reads from this backend, so it is
		// not closed here.
		if (backend == null) {
			backend = this.openBackend();
		}

		return backend.query(type, columns, predicate, null, orderField, asc);
	}

	/**
	 * Perform a <code>SELECT</code> query where the specified columns match the provided arguments.
	 * All columns in the specified table are returned if the provided columns array is
	 * <code>null</code> (a <code>SELECT *</code>). Entities are <b>not</b> ordered. For additional
	 * method parameter description, see
	 * {@link #query(Class, String[], String, String[], String, boolean)}.
	 * 
	 * @return A Cursor object, which is positioned before the first entry. Note that
	 *         Cursors are not synchronized, see the documentation for more details.
	 */
	public <T extends HelperSQLObject> Cursor query(Class<T> type, String[] columns, String predicate,	String[] selectionArgs)
	{
		if (backend == null) {
			backend = this.openBackend();
		}

		return backend.query(type, columns, predicate, selectionArgs, null, false);
	}

	/**
	 * Perform a <code>SELECT</code> query where the specified columns match the provided arguments.
	 * All columns in the specified table are returned if the provided columns array is
	 * <code>null</code> (a <code>SELECT *</code>).
	 * 
	 * @param type Entity class whose table is queried
	 * @param columns A String array of column names
	 * @param predicate The SQL WHERE clause (excluding the WHERE itself).
	 * @param predicateArgs You may include ?s in the predicate, which will be replaced by these values,
	 * in order that they appear in the predicate. The values will be bound as Strings.
	 * @param orderField Column of the entities to order by.
	 * @param asc Specify ascending or descending order.

	 * @return A Cursor object, which is positioned before the first entry. Note that
	 *         Cursors are not synchronized, see the documentation for more details.
	 */
	public <T extends HelperSQLObject> Cursor query(Class<T> type, String[] columns, String predicate,
			String[] predicateArgs, String orderField, boolean asc)
	{
		if (backend == null) {
			backend = this.openBackend();
		}

		return backend.query(type, columns, predicate, predicateArgs, orderField, asc);
	}

	public <T extends HelperSQLObject> Cursor queryRelatedEntities(Class<? extends LinkTable> relationshipType,
			Class<? extends HelperSQLObject> parentTypeOne,
			Class<? extends HelperSQLObject> parentTypeTwo,
			long parentId, String[] columns, String predicate, String orderField, boolean asc){
		JoinColumn[] joinColumns = LinkTable.getJoinColumns(relationshipType, parentTypeOne);

		JoinColumn parentColumn = joinColumns[0];
		JoinColumn relatedColumn = joinColumns[1];
		String parentColumnName = parentColumn.name();
		String relatedColumnName = relatedColumn.name();
		Class<? extends HelperSQLObject> relatedType = (Class<? extends HelperSQLObject>)relatedColumn.references();
		String tableNameOne = HelperSQLObject.getTableName(parentTypeOne);
		String tableNameTwo = HelperSQLObject.getTableName(relatedType);
		String joinTableName = HelperSQLObject.getTableName(relationshipType);

		// Ascending order is case-insensitive, because it uses the default direction with COLLATE
		// NOCASE. Descending order uses plain DESC. For example, "name" gives "name COLLATE
		// NOCASE" when asc is true and "name DESC" when it is false.
		String orderBy = (orderField != null) ? (orderField + " " + ((asc == true) ? "COLLATE NOCASE" : "DESC")) :
			null;

			StringBuilder sql = new StringBuilder();

			// Aliases: a is the first parent table, b is the link table and c is the related
			// table. The selected columns all come from a.
			sql.append("SELECT DISTINCT ").append(convertColumnsToString("a", columns)).append(" FROM ")
			.append(tableNameOne).append(" a")
			.append(" INNER JOIN ").append(joinTableName).append(" b")
			.append(" ON ").append("a.").append("_id").append('=').append("b.").append(parentColumnName)
			.append(" INNER JOIN ").append(tableNameTwo).append(" c")
			.append(" ON ").append("c.").append("_id").append('=').append("b.").append(relatedColumnName);

			// There is no WHERE clause here, so the predicate becomes part of the ON condition of
			// the join with c.
			if (predicate != null && predicate.length() > 0) {
				sql.append(" AND (").append(predicate).append(')');
			}

			if (orderBy != null) {
				// The order field is qualified with alias a.
				sql.append(" ORDER BY ").append("a." + orderBy);
			}

			if (backend == null) {
				backend = openBackend();
			}

			// The returned Cursor reads from this backend, so the backend is not closed here.
			return backend.query(sql.toString(), null);
	}

	public <T extends HelperSQLObject> Cursor queryRelatedEntities(Class<? extends LinkTable> relationshipType,
			Class<? extends HelperSQLObject> parentType, long parentId, String[] columns, String predicate, 
			String orderField, boolean asc) 
	{
		JoinColumn[] joinColumns = LinkTable.getJoinColumns(relationshipType, parentType);

		JoinColumn parentColumn = joinColumns[0];
		JoinColumn relatedColumn = joinColumns[1];
		String parentColumnName = parentColumn.name();
		String relatedColumnName = relatedColumn.name();
		Class<? extends HelperSQLObject> relatedType = (Class<? extends HelperSQLObject>)relatedColumn.references();
		String tableName = HelperSQLObject.getTableName(relatedType);
		String joinTableName = HelperSQLObject.getTableName(relationshipType);

		String orderBy = (orderField != null) ? (orderField + " " + ((asc == true) ? "COLLATE NOCASE" : "DESC")) :
			null;

			StringBuilder sql = new StringBuilder();

			// Alias a is the related table and b is the link table. Rows are restricted to links
			// whose parent column equals the bound parentId.
			sql.append("SELECT DISTINCT ").append(convertColumnsToString("a", columns)).append(" FROM ")
			.append(tableName).append(" a")
			.append(" INNER JOIN ").append(joinTableName).append(" b")
			.append(" ON ").append("a.").append("_id").append('=').append("b.").append(relatedColumnName)
			.append(" WHERE ").append("(b.").append(parentColumnName).append("=?)");

			if (predicate != null) {
				sql.append(" AND (").append(predicate).append(')');
			}

			if (orderBy != null) {
				sql.append(" ORDER BY ").append(orderBy);
			}

			// The parent id is bound as a string for the single ? placeholder above.
			String[] parentIdArr = {String.valueOf(parentId)};

			if (backend == null) {
				backend = openBackend();
			}

			return backend.query(sql.toString(), parentIdArr);
	}
	public <T extends HelperSQLObject> Cursor queryRelatedEntities(Class<? extends LinkTable> relationshipType,
			Class<? extends HelperSQLObject> parentType, String[] parentId, String[] columns, String predicate, 
			String orderField, boolean asc) 
	{
		JoinColumn[] joinColumns = LinkTable.getJoinColumns(relationshipType, parentType);

		JoinColumn parentColumn = joinColumns[0];
		JoinColumn relatedColumn = joinColumns[1];
		String parentColumnName = parentColumn.name();
		String relatedColumnName = relatedColumn.name();
		Class<? extends HelperSQLObject> relatedType = (Class<? extends HelperSQLObject>)relatedColumn.references();
		String tableName = HelperSQLObject.getTableName(relatedType);
		String joinTableName = HelperSQLObject.getTableName(relationshipType);

		String orderBy = (orderField != null) ? (orderField + " " + ((asc == true) ? "COLLATE NOCASE" : "DESC")) :
			null;

			StringBuilder sql = new StringBuilder();

			sql.append("SELECT DISTINCT ").append(convertColumnsToString("a", columns)).append(" FROM ")
			.append(tableName).append(" a")
			.append(" INNER JOIN ").append(joinTableName).append(" b")
			.append(" ON ").append("a.").append("_id").append('=').append("b.").append(relatedColumnName)
			.append(" WHERE ").append(" b.").append(parentColumnName).append(" IN ("+makePlaceholders(parentId.length)+")");

			if (predicate != null) {
				sql.append(" AND (").append(predicate).append(')');
			}

			if (orderBy != null) {
				sql.append(" ORDER BY ").append(orderBy);
			}


			if (backend == null) {
				backend = openBackend();
			}

			return backend.query(sql.toString(), parentId);
	}

	public <T extends HelperSQLObject> Cursor queryRelatedEntities(Class<? extends LinkTable> relationshipType,
			Class<? extends HelperSQLObject> parentType, String[] columns, String predicate, String orderField, boolean asc, String... predicateArgs) {
		JoinColumn[] joinColumns = LinkTable.getJoinColumns(relationshipType, parentType);

		JoinColumn parentColumn = joinColumns[0];
		JoinColumn relatedColumn = joinColumns[1];
		String parentColumnName = parentColumn.name();
		String relatedColumnName = relatedColumn.name();
		Class<? extends HelperSQLObject> relatedType = (Class<? extends HelperSQLObject>)relatedColumn.references();
		String tableName = HelperSQLObject.getTableName(relatedType);
		String joinTableName = HelperSQLObject.getTableName(relationshipType);

		String orderBy = (orderField != null) ? (orderField + " " + ((asc == true) ? "COLLATE NOCASE" : "DESC")) :
			null;

			StringBuilder sql = new StringBuilder();

			sql.append("SELECT DISTINCT ").append(convertColumnsToString("a", columns)).append(" FROM ")
			.append(tableName).append(" a")
			.append(" INNER JOIN ").append(joinTableName).append(" b")
			.append(" ON ").append("a.").append("_id").append('=').append("b.").append(relatedColumnName);

			// With no WHERE clause, the predicate is appended to the ON condition of the join.
			if (predicate != null && predicate.length() > 0) {
				sql.append(" AND (").append(predicate).append(')');
			}

			if (orderBy != null) {
				sql.append(" ORDER BY ").append(orderBy);
			}

			if (backend == null) {
				backend = openBackend();
			}

			return backend.query(sql.toString(), predicateArgs);
		}

	String makePlaceholders(int len) {
		// An empty IN () list would not be a valid query, so a length below 1 is rejected.
		if (len < 1) {
			// It will lead to an invalid query anyway ..
			throw new RuntimeException("No placeholders");
		} else {
			// Builds "?" followed by ",?" for each further element. For example, len 3 gives
			// "?,?,?" with a capacity of 2*3-1 = 5.
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}
	public <T extends HelperSQLObject> Cursor queryRelatedEntities(Class<? extends LinkTable> relationshipType, HelperSQLObject parent, String[] columns, String selection, String orderField, boolean asc) 
	{
		return queryRelatedEntities(relationshipType, parent.getClass(), parent.getID(), columns, selection, orderField, asc);
	}

	/**
	 * Qualifies each column with the alias. For example, ("a", {"_id","name"}) gives "a._id,
	 * a.name". A null or empty array gives "a.*".
	 */
	private static String convertColumnsToString(String tableName, String[] columns) {
		String s;

		if (columns != null && columns.length != 0) {
			StringBuilder s1 = new StringBuilder();
			int end = columns.length;

			for (int i = 0; i < end; i++) {
				s1.append(tableName).append('.').append(columns[i]);

				if (i != columns.length - 1) {
					s1.append(", ");
				}
			}
			s = s1.toString();
		} else {
			s = tableName + ".*";
		}
		return s;
	}

	public SessionsFilterCriteria findSessionsFilterCriteriaByUID(String newUID) {
		List<SessionsFilterCriteria> criteria = getListForType(SessionsFilterCriteria.class);
		for(int i = 0; i < criteria.size(); i++){
			if(criteria.get(i).getUID().equals(newUID)){
				return criteria.get(i);
			}
		}
		return null;
	}

	public SessionsFilterCriteriaValue findSessionsFilterCriteriaValueByName(String name){
		List<SessionsFilterCriteriaValue> criteria = getListForType(SessionsFilterCriteriaValue.class);
		for(int i = 0; i < criteria.size(); i++){
			if(criteria.get(i).getName().equals(name)){
				return criteria.get(i);
			}
		}
		return null;
	}

	public SessionsFilterCriteria_SessionsFilterCriteriaValue findSessionsFilterCriteriaAndValueByUID(String newUID) {
		List<SessionsFilterCriteria_SessionsFilterCriteriaValue> criteriaValues = getListForType(SessionsFilterCriteria_SessionsFilterCriteriaValue.class);
		for(int i = 0; i < criteriaValues.size(); i++){
			// newUID is parsed as a long, so a non-numeric value throws NumberFormatException. The
			// ID is looked up under the link class itself.
			if(criteriaValues.get(i).getID(SessionsFilterCriteria_SessionsFilterCriteriaValue.class) == Long.parseLong(newUID)){
				return criteriaValues.get(i);
			}
		}
		return null;
	}

	public Booth findBoothByBoothNumber(String boothNumber) {
		Booth returnBooth = null;
		List<Booth> booths = getListForType(Booth.class);
		for(int i = 0; i < booths.size(); i++){
			Booth booth = booths.get(i);
			String obtainedBoothNumber = booth.getBoothNumber();
			// An empty booth number never matches.
			if(!boothNumber.equals("") && obtainedBoothNumber.equals(boothNumber)){
				returnBooth = booth;
				break;
			}
		}
		return returnBooth;
	}
	
	  public Booth findBoothByBoothID(long boothId) {
	    Booth returnBooth = null;
	    List<Booth> booths = getListForType(Booth.class);
	    for(int i = 0; i < booths.size(); i++){
	      Booth booth = booths.get(i);
	      long obtainedBoothNumber = booth.getID();
	      // An id of 0 never matches.
	      if(boothId != 0 && obtainedBoothNumber == boothId){
	        returnBooth = booth;
	        break;
	      }
	    }
	    return returnBooth;
	  }

	public Booth findBoothByBoothOrgID(String OrgId){
		Booth returnBooth = null;
		List<Booth> booths = getListForType(Booth.class);
		for(int i = 0; i < booths.size(); i++){
			Booth booth = booths.get(i);
			if(booth.getOrg_id().equals(OrgId)){
				returnBooth = booth;
				break;
			}
		}
		return returnBooth;
	}

	public List<Booth_Corner> getAllBoothCorners(){
		List<Booth_Corner> list = new ArrayList<Booth_Corner>(getListForType(Booth_Corner.class));
		return list;
	}

	public List<Booth> getAllBooths(){
		List<Booth> list = new ArrayList<Booth>(getListForType(Booth.class));
		return list;
	}

	public List<Corner> getAllCorners(){
		List<Corner> list = new ArrayList<Corner>(getListForType(Corner.class));
		return list;
	}

	public Corner findCornerByCornerID(long cornerId){
		Corner returnCorner = null;
		List<Corner> corners = getListForType(Corner.class);
		for(int i = 0; i < corners.size(); i++){
			Corner corner = corners.get(i);
			long currentCornerId = corner.getID();
			// An id of 0 never matches.
			if(cornerId != 0 && currentCornerId == cornerId){
				returnCorner = corner;
				break;
			}
		}
		return returnCorner;
	}

	public List<Corner> findAllCornersForBooth(Booth booth){
		List<Corner> mCorners = new ArrayList<>();
		List<Booth_Corner> booth_corners = getListForType(Booth_Corner.class);
		for(Booth_Corner booth_corner : booth_corners){
			if(booth_corner.getID(Booth.class) == booth.getID()){
				Corner c = findCornerByCornerID(booth_corner.getID(Corner.class));
				// A missing corner contributes null to the result at most once.
				if(!mCorners.contains(c)){
					mCorners.add(c);
				}
			}
		}
		return mCorners;
	}

	public Product findProductByUID(String newUID) {
		// A null or empty UID returns null without searching.
		if(newUID != null && newUID.length() > 0){
			List<Product> products = getListForType(Product.class);
			for(Product product : products){
				String getProdUID = product.getUid();
				if(getProdUID.equals(newUID)){
					return product;
				}
			}
		}
		return null;
	}

	public Product findProductByID(long ID){
		List<Product> products = getListForType(Product.class);
		for(Product product : products){
			if(product.getID() == ID){
				return product;
			}
		}
		return null;
	}

	public Image findImageByUID(String newUID) {
		if(newUID != null && newUID.length() > 0){
			List<Image> images = getListForType(Image.class);
			for(Image image : images){
				String getImageUID = image.getUid();
				if(getImageUID.equals(newUID)){
					return image;
				}
			}
		}
		return null;
	}

	public Image findImageByID(long newID) {

			List<Image> images = getListForType(Image.class);
			for(Image image : images){
				if(image.getID() == newID){
					return image;
				}
			}

		return null;
	}

	public void addProductImage(Product productCategory, Image image) {
		List<Product_Image> productImages = getListForType(Product_Image.class);
		// Locks the live link list while checking for and adding the link.
		synchronized(productImages) { 
			// The duplicate check runs only for a saved product, meaning one with a nonzero ID.
			// Otherwise a new link is always created.
			if(productCategory != null && productCategory.getID() != 0) {
				for(Product_Image eProductImage: productImages) {
					if(eProductImage.getID(Product.class) == productCategory.getID() && eProductImage.getID(Image.class) == image.getID()) {
						/** link exists already */
						return;
					}
				}
			}

			/** link does not exists so create */
			Product_Image newProductImage = new Product_Image(this);
			newProductImage.setID(Product.class, productCategory.getID());
			newProductImage.setID(Image.class, image.getID());
			addObject(newProductImage);
		}	
		/** attach the product to the image */
		image.productCategory = productCategory;
	}

	public void addProductExhibitorCategories(List<ProductCategory> exhibitorCategory, Product productCategory) {
		if(exhibitorCategory != null && exhibitorCategory.size() > 0){
			List<Product_ExhibitorCategories> productExhibitorCategories = getListForType(Product_ExhibitorCategories.class);
			// The labelled continue below skips categories that are already linked to the product.
			synchronized(exhibitorCategory) {
				categories:
				for(int i = 0; i < exhibitorCategory.size(); i++){

					for(Product_ExhibitorCategories eachProduct : productExhibitorCategories){
						if(eachProduct.getID(Product.class) == productCategory.getID() && eachProduct.getID(ProductCategory.class) == exhibitorCategory.get(i).getID()){

							/** link exists, no need to create */
							continue categories;
						}
					}

					/** link does not exists so create */
					Product_ExhibitorCategories newProductExhibitors = new Product_ExhibitorCategories(this);
					newProductExhibitors.setID(Product.class, productCategory.getID());
					newProductExhibitors.setID(ProductCategory.class, exhibitorCategory.get(i).getID());
					addObject(newProductExhibitors);
				}
			}
		}
		// The given list is assigned even when it is null or empty.
		productCategory.productExhibitorCategory = exhibitorCategory;
	}

	public void addProductExhibitor(Exhibitor productExhibitor, Product productCategory){
		List<Exhibitor_Product> productExhibitors = getListForType(Exhibitor_Product.class);
		synchronized(productExhibitors) { 
			// The duplicate check runs only for a saved exhibitor. Otherwise a new link is always
			// created.
			if(productExhibitor != null && productExhibitor.getID() != 0) {
				for(Exhibitor_Product eachProductExhibitor: productExhibitors) {
					if(eachProductExhibitor.getID(Product.class) == productCategory.getID() && eachProductExhibitor.getID(Exhibitor.class) == productExhibitor.getID()) {
						/** link exists already */
						return;
					}
				}
			}

			/** link does not exists so create */
			Exhibitor_Product newProductExhibitor = new Exhibitor_Product(this);
			newProductExhibitor.setID(Product.class, productCategory.getID());
			newProductExhibitor.setID(Exhibitor.class, productExhibitor.getID());
			addObject(newProductExhibitor);
		}
		productCategory.productExhibitor = productExhibitor;
	}

	public List<Product> findAllProduct(){
		List<Product> newlist = getListForType(Product.class);
		// Sorts the context's own list in place, so the stored Product order changes for every
		// caller.
		Collections.sort(newlist, new EntityComparator("name", true));
		return newlist;
	}

	public List<Product> findProductsForExhibitor(Exhibitor exhibitor){
		List<Exhibitor_Product> exhib_prods = getListForType(Exhibitor_Product.class);
		List<Product> products = new ArrayList<Product>();
		for(Exhibitor_Product eachExhibitorProduct : exhib_prods){
			if(eachExhibitorProduct.getID(Exhibitor.class) == exhibitor.getID()){
				// A product that is not loaded contributes null to the result.
				products.add(findProductByID(eachExhibitorProduct.getID(Product.class)));
			}
		}
		return products;
	}

	public List<ProductCategory> findExhibitorCategoriesThatMatchesPredicate(String pred, String sortField, boolean ascending) {
		List<ProductCategory> newList = new ArrayList<>();
		List<ProductCategory> allProductCategories = getListForType(ProductCategory.class);
		if(pred != null && !pred.equals("")){
			Predicate predicate = new Predicate(pred, ProductCategory.class);
			for(ProductCategory bm : allProductCategories){
				if(predicate.matches(bm)){
					// When a predicate is given, only categories that have at least one product
					// are kept. When no predicate is given, every category is returned.
					if(findProductsForProductCategory(bm).size() > 0){
						newList.add(bm);
					}
				}
			}
		}
		else{
			newList.addAll(allProductCategories);
		}
		if(sortField != null && !sortField.equals("")){
			Collections.sort(newList, new EntityComparator(sortField, ascending));
		}
		// The sortField order is applied first, then the result is re-sorted by sequence, which
		// sets the final order.
		return sortProductCategoriesBySequence(newList);
	}

	public List<Exhibitor> findExhibitorsForProducts(){
		List<Exhibitor_Product> exhibitorPrducts =  getListForType(Exhibitor_Product.class);
		ArrayList<Exhibitor> exhibitorsList = new ArrayList<>();
		for(Exhibitor_Product eachProduct : exhibitorPrducts){
			Exhibitor nExhibitor = findExhibitorByID(eachProduct.getID(Exhibitor.class));
			// Each exhibitor appears once, even when it has several products.
			if(!exhibitorsList.contains(nExhibitor)){
				exhibitorsList.add(nExhibitor);
			}
		}
		return exhibitorsList;
	}

	public List<ProductCategory> findExhibitorsCategoryForProduct(Product productCategory) {
		List<Product_ExhibitorCategories> exhibitorProducts = getListForType(Product_ExhibitorCategories.class);
		ArrayList<ProductCategory> exhibitorsCategoryList = new ArrayList<>();
		for(Product_ExhibitorCategories eachProdExbCat : exhibitorProducts){
			if(eachProdExbCat.getID(Product.class) == productCategory.getID()){
				ProductCategory eCat = findExhibitorCategoryByID(eachProdExbCat.getID(ProductCategory.class));
				if(eCat != null)
					exhibitorsCategoryList.add(eCat);

			}
		}
		return sortProductCategoriesBySequence(exhibitorsCategoryList);
	}

	public List<Image> findImagesForProduct(Product product)  {
		List<Product_Image> productImages = getListForType(Product_Image.class);

		List<Image> images = new ArrayList<>();
		for(Product_Image eachProductImage : productImages){
			if(product.getID() == eachProductImage.getID(Product.class)){
				Image newImage = findImageByID(eachProductImage.getID(Image.class));
				if(newImage != null){
					images.add(newImage);
				}
			}
		}
		return  images;
	}

	public List<ProductCategory> sortProductCategoriesBySequence(List<ProductCategory> answerList) {
		if(answerList.size() > 0){
			Collections.sort(answerList, new Comparator<ProductCategory>() {
				@SuppressLint("UseValueOf")
				@Override
				public int compare(ProductCategory object1, ProductCategory object2) {
					// Categories are ordered by sequence. When sequences are equal, the order
					// depends only on the first character of each name.
					Integer intObj1 = new Integer(object1.getSequence());
					Integer intObj2 = new Integer(object2.getSequence());
					int compare = intObj1.compareTo(intObj2);
					if(compare == 0){
						if(((ProductCategory) object1).getName().charAt(0) > ((ProductCategory) object2).getName().charAt(0))
							compare = 1;
						else if(((ProductCategory) object1).getName().charAt(0) < ((ProductCategory) object2).getName().charAt(0))
							compare = -1;
					}
					return compare;
				}
			});
		}
		return answerList;
	}

	public List<Product> findProductsForProductCategory(ProductCategory exhibitorCategory) {
		List<Product> productLists = new ArrayList<Product>();
      List<Product_ExhibitorCategories> exhibitorProducts =
          getListForType(Product_ExhibitorCategories.class);

		for(Product_ExhibitorCategories prodExhibi : exhibitorProducts){

			if(prodExhibi.getID(ProductCategory.class) == exhibitorCategory.getID()){
				// A product that is not loaded contributes null to the result.
				productLists.add(findProductByID(prodExhibi.getID(Product.class)));
			}
		}
		return productLists;
	}

	public boolean deleteExhibitorCategoryByUID(String uid, String type) {
		ProductCategory exhibitorCat = findExhibitorCategoryByUID(uid, type);
		boolean deleted = false;
		if(exhibitorCat != null){
			deleteObject(exhibitorCat);
			// save() returns at once when no additions, deletions or updates are pending.
			save();
			deleted = true;
		}
		return deleted;
	}
	
	public boolean deleteProductByUID(String uid){
		Product productCat = findProductByUID(uid);
		boolean deleted = false;
		if(productCat != null){
			deleteObject(productCat);
			save();
			deleted = true;
		}
		return deleted;
	}

	public void addCategoryQuestionAnswer(CategoryQuestion categoryQuestion, CategoryAnswer categoryAnswer){
		List<Category_Question_Answer> categoryQuestionAnswer = getListForType(Category_Question_Answer.class);
		synchronized(categoryQuestionAnswer) { 
			// The duplicate check runs only for a saved question. Otherwise a new link is always
			// created.
			if(categoryQuestion != null && categoryQuestion.getID() != 0) {
				for(Category_Question_Answer eCategoryQuesAns: categoryQuestionAnswer) {
					if(eCategoryQuesAns.getID(CategoryQuestion.class) == categoryQuestion.getID() && eCategoryQuesAns.getID(CategoryAnswer.class) == categoryAnswer.getID()) {
						/** link exists already */
						return;
					}
				}
			}

			/** link does not exists so create */
			Category_Question_Answer newCategoryQuesAns = new Category_Question_Answer(this);
			newCategoryQuesAns.setID(CategoryQuestion.class, categoryQuestion.getID());
			newCategoryQuesAns.setID(CategoryAnswer.class, categoryAnswer.getID());
			addObject(newCategoryQuesAns);
		}
		categoryAnswer.categoryQuestion = categoryQuestion;
	}

	public CategoryAnswer findCategoryAnswerByUid(String answerUid){
		List<CategoryAnswer> categoryAnswers = getListForType(CategoryAnswer.class);
		for (CategoryAnswer answer : categoryAnswers){
			if(answer.getUid().equals(answerUid)){
				return answer;
			}
		}
		
		return null;
	}
	
	public CategoryQuestion findCategoryQuestionByUid(String quesUid){
    List<CategoryQuestion> categoryQuestions =  getListForType(CategoryQuestion.class);
    for (CategoryQuestion que : categoryQuestions){
      if(que.getUid().equals(quesUid)){
        return que;
      }
    }
    
    return null;
  }

	public Product_ExhibitorCategories findProductExhibitorCategoryForTrend(ProductCategory trendedCategory){
		List<Product_ExhibitorCategories> productExhibitorCategoriesList = getListForType(Product_ExhibitorCategories.class);
		for(Product_ExhibitorCategories categories: productExhibitorCategoriesList){
			// Returns the first link to the category, or null when there is none.
			if(categories.getID(ProductCategory.class) == trendedCategory.getID()){
				return categories;
			}
		}
		return null;		
	}
	
	public void addTrendedProduct(Product trendedProduct, CategoryQuestion categoryQuestion){
		List<Product_Category_Question> productCategoryQuestions = getListForType(Product_Category_Question.class);
		synchronized(productCategoryQuestions) { 
			// The duplicate check runs only for a saved product. Otherwise a new link is always
			// created.
			if(trendedProduct != null && trendedProduct.getID() != 0) {
				for(Product_Category_Question eProdCategoryQues: productCategoryQuestions) {
					if(eProdCategoryQues.getID(Product.class) == trendedProduct.getID() && eProdCategoryQues.getID(CategoryQuestion.class) == categoryQuestion.getID()) {
						/** link exists already */
						return;
					}
				}
			}

			/** link does not exists so create */
			Product_Category_Question newProdCategoryQues = new Product_Category_Question(this);
			newProdCategoryQues.setID(Product.class, trendedProduct.getID());
			newProdCategoryQues.setID(CategoryQuestion.class, categoryQuestion.getID());
			addObject(newProdCategoryQues);
		}
		categoryQuestion.trendedProduct = trendedProduct;
	}
	
	static class EntityComparator implements Comparator<HelperSQLObject> {
		private String field;
		/** Sorts in ascending order when true, descending otherwise */
		private boolean ascending;

		/**
		 * Create a new {@link EntityComparator} object for sorting.
		 * 
		 * @param sortField is the field to sort by
		 * @param asc whether to sort in ascending order
		 */
		public EntityComparator(String sortField, boolean asc) {
			field = sortField;
			ascending = asc;
		}

		@Override
		public int compare(HelperSQLObject ho1, HelperSQLObject ho2) {
			int i = 0;
			
			try {
				Object o1, o2;
				// Descending order is produced by swapping the operands, not by negating the
				// result.
				if(ascending){
					// The field is read by its public name through reflection.
					o1 = ho1.getClass().getField(field).get(ho1);
					o2 = ho2.getClass().getField(field).get(ho2);
				}
				else{
					o2 = ho1.getClass().getField(field).get(ho1);
					o1 = ho2.getClass().getField(field).get(ho2);
				}
				// Pairs where either value is null or not Comparable compare as equal (0).
				if( (o1 != null && o2 != null) && o1 instanceof Comparable) {
					i = ((Comparable)o1).compareTo(o2);
					
				}
			}
			catch(Exception e) {
				String message = e.getMessage();
				if(message == null) {
					message = e.toString();
				}
			}
			return i;
		}	
	}
}
