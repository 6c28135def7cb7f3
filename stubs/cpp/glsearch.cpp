// Stand-in for the native library glsearch: searches the map library stand-in's offline maps, with Debian's ICU.
#include <jni.h>
#include <unicode/brkiter.h>
#include <unicode/coll.h>
#include <algorithm>
#include <atomic>
#include <cmath>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <thread>
#include <vector>
using icu::Collator;

typedef icu::UnicodeString US;
typedef std::vector<US> Strs;
typedef std::map<US, US> Tags;
struct P { double x, y; };  // longitude, latitude
typedef std::vector<P> Line;
typedef std::vector<jobject> Refs;
struct Obj { jobject o; std::vector<Line> lines; Tags tags; int type; double d; };  // type: 1 point, 2 line, 4 area
struct Cat { US name, icon, parentName; Cat* parent; std::vector<Cat*> kids; Tags names, tags; };
typedef std::vector<Cat*> Cats;  // lives for the process
struct Filter { US q; int mask = 15, type = 0; Strs keys; std::vector<int> hashes; Cats cats; };
struct Search {
  Cats* cats; Strs locales; std::vector<Filter> filters; std::vector<jlong> tiles; P box[2], center;
  int limit = 0, types = 7; bool hasTiles = false, hasBox = false, hasCenter = false, enclosing = false;
  std::atomic<int> generation{0};
};

static JavaVM* vm;
static Cats* shared;
static jclass cObj, cRel, cPt, cList, cVal, cErr, cCat, cCats, cFilter, cSparse, cMgr, cStr, cObject;
static jmethodID mObj, mTags, mSet, mPt, mList, mVal, mErr, mCat, mCats, mFilter, mSparse, mPut, mToArray,
    mOnResults, mCategoryOf, mLocationOf, mOnResult, mOnError;
static jfieldID fHandle, fPoints, fX, fY, fMembers, fTile, fObjects, fListObjects, fMaps, fLocales, fMin, fMax, fLat, fLon;
#define MAP "globus/glmap/"
#define PKG "globus/glsearch/"
#define G "L" MAP
#define STR "Ljava/lang/String;"
#define OBJS "[" G "GLMapVectorObject;"
#define LIST "(" G "GLMapVectorObjectList;)V"

jint JNI_OnLoad(JavaVM* v, void*) {
  JNIEnv* e;
  (vm = v)->GetEnv((void**)&e, JNI_VERSION_1_6);
  auto cls = [e](const char* name) { return (jclass)e->NewGlobalRef(e->FindClass(name)); };
  auto method = [e](jclass c, const char* name, const char* sig) { return e->GetMethodID(c, name, sig); };
  auto field = [e](jclass c, const char* name, const char* sig) { return e->GetFieldID(c, name, sig); };
  cObj = cls(MAP "GLMapVectorObject"), cRel = cls(MAP "GLMapRelation"), cPt = cls(MAP "MapPoint");
  cList = cls(MAP "GLMapVectorObjectList"), cVal = cls(MAP "GLMapValue"), cErr = cls(MAP "GLMapError");
  cMgr = cls(MAP "GLMapManager"), cCat = cls(PKG "GLSearchCategory"), cCats = cls(PKG "GLSearchCategories");
  cFilter = cls(PKG "GLSearchFilter"), cSparse = cls("android/util/SparseArray");
  cStr = cls("java/lang/String"), cObject = cls("java/lang/Object");
  jclass cInfo = e->FindClass(MAP "GLMapInfo"), cBox = e->FindClass(MAP "GLMapBBox"), cGeo = e->FindClass(MAP "MapGeoPoint"),
     cCustom = e->FindClass(PKG "GLSearch$CustomObjectInfoCallback"), cRequest = e->FindClass(PKG "GLSearchRequest$ResultsCallback");
  mObj = method(cObj, "<init>", "([" G "MapPoint;)V"), mTags = method(cObj, "keysAndValues", "()[" STR);
  mSet = method(cObj, "setValueForKey", "(" STR STR ")V");
  mPt = method(cPt, "<init>", "(DD)V"), mList = method(cList, "<init>", "(" OBJS ")V");
  mVal = method(cVal, "<init>", "(" STR ")V"), mErr = method(cErr, "<init>", "(I" STR ")V");
  mCat = method(cCat, "<init>", "(J)V"), mCats = method(cCats, "<init>", "(J)V"), mFilter = method(cFilter, "<init>", "(J)V");
  mSparse = method(cSparse, "<init>", "()V"), mPut = method(cSparse, "put", "(ILjava/lang/Object;)V");
  mToArray = method(e->FindClass("java/util/List"), "toArray", "()[Ljava/lang/Object;");
  mOnResults = method(e->FindClass(PKG "GLSearch$ResultsCallback"), "onResults", LIST);
  mCategoryOf = method(cCustom, "getCustomObjectCategory", "(Ljava/lang/Object;)L" PKG "GLSearchCategory;");
  mLocationOf = method(cCustom, "getCustomObjectLocation", "(Ljava/lang/Object;)" G "MapPoint;");
  mOnResult = method(cRequest, "onResult", LIST), mOnError = method(cRequest, "onError", "(" G "GLMapError;)V");
  fHandle = field(e->FindClass(MAP "GLNativeObject"), "handle", "J");
  fPoints = field(cObj, "points", "[" G "MapPoint;"), fX = field(cPt, "x", "D"), fY = field(cPt, "y", "D");
  fMembers = field(cRel, "members", OBJS), fTile = field(cInfo, "tileId", "J");
  fObjects = field(cInfo, "objects", OBJS), fListObjects = field(cList, "objects", OBJS);
  fMaps = e->GetStaticFieldID(cMgr, "maps", "[" G "GLMapInfo;"), fLocales = field(e->FindClass(MAP "GLMapLocaleSettings"), "localesOrder", "[" STR);
  fMin = field(cBox, "min", G "MapPoint;"), fMax = field(cBox, "max", G "MapPoint;"), fLat = field(cGeo, "lat", "D"), fLon = field(cGeo, "lon", "D");
  return JNI_VERSION_1_6;
}

template <class T> static T* H(JNIEnv* e, jobject o) { return o ? (T*)e->GetLongField(o, fHandle) : nullptr; }
template <class T> static void destroy(jlong handle) { delete (T*)handle; }
static Refs items(JNIEnv* e, jobject array) {
  Refs v;
  for (jsize i = 0; array && i < e->GetArrayLength((jobjectArray)array); i++) v.push_back(e->GetObjectArrayElement((jobjectArray)array, i));
  return v;
}
template <class C, class F> static jobjectArray array(JNIEnv* e, jclass c, const C& items, F make) {
  jobjectArray a = e->NewObjectArray(items.size(), c, nullptr);
  jsize i = 0;
  for (auto& x : items) e->SetObjectArrayElement(a, i++, make(x));
  return a;
}
static jobject same(jobject o) { return o; }
static US str(JNIEnv* e, jobject s) {
  const jchar* c = e->GetStringChars((jstring)s, nullptr);
  US r((const UChar*)c, e->GetStringLength((jstring)s));
  e->ReleaseStringChars((jstring)s, c);
  return r;
}
static jstring jstr(JNIEnv* e, const US& s) { return e->NewString((const jchar*)s.getBuffer(), s.length()); }
static Strs strs(JNIEnv* e, jobject a) {
  Strs r;
  for (jobject s : items(e, a)) r.push_back(str(e, s));
  return r;
}
static Strs locales(JNIEnv* e, jobject l) { return strs(e, l ? e->GetObjectField(l, fLocales) : nullptr); }
static jobject value(JNIEnv* e, const US& s) { return s.length() ? e->NewObject(cVal, mVal, jstr(e, s)) : nullptr; }
static P point(JNIEnv* e, jobject p) { return {e->GetDoubleField(p, fX), e->GetDoubleField(p, fY)}; }
static jobject wrap(JNIEnv* e, Cat* c) { return c ? e->NewObject(cCat, mCat, (jlong)c) : nullptr; }
static jobjectArray wraps(JNIEnv* e, const Cats& cs) { return array(e, cCat, cs, [e](Cat* c) { return wrap(e, c); }); }
static jint hash(const US& s) {  // String.hashCode()
  uint32_t h = 0;
  for (int32_t i = 0; i < s.length(); i++) h = 31 * h + s[i];
  return h;
}
static US local(const Tags& t, const US& key, const Strs& locales) {  // the first of key:<locale>, else key
  for (auto& l : locales)
    if (t.count(key + ":" + l)) return t.at(key + ":" + l);
  return t.count(key) ? t.at(key) : US();
}
static US join(const Strs& parts, const char* separator) {
  US r;
  for (auto& p : parts)
    if (p.length()) r.append(r.length() ? US(separator) : US()).append(p);
  return r;
}
static jobject setTags(JNIEnv* e, jobject o, const Tags& t) {
  for (auto& kv : t) e->CallVoidMethod(o, mSet, jstr(e, kv.first), jstr(e, kv.second));
  return o;
}

static Strs words(const US& s) {
  UErrorCode status = U_ZERO_ERROR;
  std::unique_ptr<icu::BreakIterator> b(icu::BreakIterator::createWordInstance(icu::Locale::getRoot(), status));
  b->setText(s);
  Strs r;
  for (int32_t a = b->first(), z = b->next(); z != icu::BreakIterator::DONE; a = z, z = b->next())
    if (b->getRuleStatus() != UBRK_WORD_NONE) r.push_back(US(s, a, z - a));
  return r;
}
static Collator* collator(bool numeric) {
  UErrorCode status = U_ZERO_ERROR;
  Collator* c = Collator::createInstance(icu::Locale::getRoot(), status);
  c->setStrength(Collator::PRIMARY);
  c->setAttribute(UCOL_NUMERIC_COLLATION, numeric ? UCOL_ON : UCOL_OFF, status);
  return c;
}
static Collator* primary = collator(false);  // compare is thread-safe
static int compare(Collator* c, const US& a, const US& b) {
  UErrorCode status = U_ZERO_ERROR;
  return c->compare(a, b, status);
}
// Every query word starts (WORD_START, 0) or equals (WORD, 1) some word of the value
static bool holds(const Strs& query, const US& value, int type, Collator* c) {
  Strs vw = words(value);
  for (auto& w : query)
    if (std::none_of(vw.begin(), vw.end(), [&](const US& x) { return !compare(c, type ? x : US(x, 0, w.length()), w); })) return false;
  return true;
}

static Cat* categoryOf(Cats* cs, const Tags& t) {  // the one with the most match tags that t all has
  Cat* best = nullptr;
  for (Cat* c : *cs)
    if (c->tags.size() > (best ? best->tags.size() : 0) &&
      std::all_of(c->tags.begin(), c->tags.end(), [&](auto& kv) { return t.count(kv.first) && t.at(kv.first) == kv.second; }))
      best = c;
  return best;
}
static bool under(Cat* c, const Cats& tops) {
  for (; c; c = c->parent)
    if (std::count(tops.begin(), tops.end(), c)) return true;
  return false;
}
static Cat* find(Cats* cs, const US& v, US Cat::*field) {
  for (Cat* c : *cs)
    if (c->*field == v) return c;
  return nullptr;
}
static US localName(Cat* c, const Strs& locales) { return local(c->names, "name", locales); }

static Line line(JNIEnv* e, jobject o) {
  Line r;
  for (jobject p : items(e, e->GetObjectField(o, fPoints))) r.push_back(point(e, p));
  return r;
}
static Obj obj(JNIEnv* e, jobject o) {
  Obj r{o, {line(e, o)}, {}, 2, 0};
  Strs kv = strs(e, e->CallObjectMethod(o, mTags));
  for (size_t i = 0; i + 1 < kv.size(); i += 2) r.tags[kv[i]] = kv[i + 1];
  Line& l = r.lines[0];
  r.type = l.size() == 1 ? 1 : l.size() > 3 && l[0].x == l.back().x && l[0].y == l.back().y ? 4 : 2;
  if (e->IsInstanceOf(o, cRel))
    for (jobject m : items(e, e->GetObjectField(o, fMembers))) r.lines.push_back(line(e, m));
  return r;
}
static std::vector<Obj> mapObjects(JNIEnv* e, const std::vector<jlong>* tiles) {
  std::vector<Obj> r;
  for (jobject m : items(e, e->GetStaticObjectField(cMgr, fMaps)))
    if (!tiles || std::count(tiles->begin(), tiles->end(), e->GetLongField(m, fTile)))
      for (jobject o : items(e, e->GetObjectField(m, fObjects))) r.push_back(obj(e, o));
  return r;
}
static double dist(P c, const Obj& o) {  // metres from c to the nearest point or segment, 0 inside an area
  const double perDegree = 6371000 * M_PI / 180, k = cos(c.y * M_PI / 180);
  auto metres = [&](P p) { return P{(p.x - c.x) * k * perDegree, (p.y - c.y) * perDegree}; };
  double best = INFINITY;
  bool inside = false;
  for (auto& l : o.lines)
    for (size_t i = 0; i < l.size(); i++) {
      P a = metres(l[i]), b = metres(l[std::min(i + 1, l.size() - 1)]);
      double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
      double t = len ? std::max(0.0, std::min(1.0, -(a.x * dx + a.y * dy) / len)) : 0;
      best = std::min(best, hypot(a.x + t * dx, a.y + t * dy));
      if ((a.y > 0) != (b.y > 0) && a.x - a.y * dx / dy > 0) inside = !inside;
    }
  return o.type == 4 && inside ? 0 : best;
}
static Refs ordered(std::vector<Obj>& os, int limit) {
  std::stable_sort(os.begin(), os.end(), [](const Obj& a, const Obj& b) { return a.d < b.d; });
  Refs v;
  for (auto& o : os)
    if (limit <= 0 || (int)v.size() < limit) v.push_back(o.o);
  return v;
}

static bool passes(const Filter& f, const Obj& o, Cats* cs, const Strs& locales) {
  if (!f.cats.empty()) return under(categoryOf(cs, o.tags), f.cats);
  Strs q = words(f.q);
  for (auto& kv : o.tags) {
    const US& k = kv.first;
    bool altName = k == "alt_name" || (locales.empty() && k.startsWith("name:"));
    for (auto& l : locales) altName = altName || k == "name:" + l;
    bool searched = std::count(f.keys.begin(), f.keys.end(), k) || std::count(f.hashes.begin(), f.hashes.end(), hash(k)) ||
            (f.mask & 1 && k == "name") || (f.mask & 2 && altName) ||
            (f.mask & 4 && (k == "addr:street" || k == "addr:housenumber")) ||
            (f.mask & 8 && (k == "addr:city" || k == "addr:country"));
    if (searched && (f.type == 2 ? !compare(primary, f.q, kv.second) : holds(q, kv.second, f.type, primary))) return true;
  }
  return false;
}
static bool passesAll(const std::vector<Filter>& fs, const Obj& o, Cats* cs, const Strs& locales) {
  return std::all_of(fs.begin(), fs.end(), [&](const Filter& f) { return passes(f, o, cs, locales); });
}
static std::vector<Filter> filters(JNIEnv* e, jobject array) {
  std::vector<Filter> r;
  for (jobject f : items(e, array)) r.push_back(*H<Filter>(e, f));
  return r;
}
static jobject run(JNIEnv* e, const Search& s) {
  std::vector<Obj> r;
  for (auto& o : mapObjects(e, s.hasTiles ? &s.tiles : nullptr)) {
    bool inBox = !s.hasBox;
    for (auto& l : o.lines)
      for (P p : l) inBox = inBox || (p.x >= s.box[0].x && p.x <= s.box[1].x && p.y >= s.box[0].y && p.y <= s.box[1].y);
    o.d = s.hasCenter ? dist(s.center, o) : 0;
    if (s.enclosing && s.hasCenter && o.type == 4 && !o.d) o.d = -1;  // enclosing areas come first, whatever the filters
    if (o.d < 0 || (o.type & s.types && inBox && passesAll(s.filters, o, s.cats, s.locales))) r.push_back(o);
  }
  return e->NewObject(cList, mList, array(e, cObj, ordered(r, s.limit), same));
}
// Within maxDistance of c, nearest first
static Refs near(JNIEnv* e, P c, double maxDistance, std::function<bool(const Obj&)> keep) {
  std::vector<Obj> r;
  for (auto& o : mapObjects(e, nullptr))
    if ((o.d = dist(c, o)) <= maxDistance && keep(o)) r.push_back(o);
  return ordered(r, 0);
}
static void worker(JNIEnv* e, jobject callback, std::function<void(JNIEnv*, jobject)> job) {
  jobject cb = e->NewGlobalRef(callback);
  std::thread([job, cb] {
    JNIEnv* e;
    vm->AttachCurrentThread((void**)&e, nullptr);
    job(e, cb);
    e->DeleteGlobalRef(cb);
    vm->DetachCurrentThread();
  }).detach();
}

#define J(type, cls, name, ...) extern "C" JNIEXPORT type JNICALL Java_globus_glsearch_##cls##_##name(JNIEnv* e, jobject self, ##__VA_ARGS__)
#define THIS(T) H<T>(e, self)
extern "C" JNIEXPORT void JNICALL Java_globus_glmap_GLNativeObject_dispose(JNIEnv*, jclass, jlong function, jlong handle) {
  ((void (*)(jlong))function)(handle);
}

J(jobject, GLSearchCategories, CreateFromBytes, jbyteArray bytes, jbyteArray) {  // the stand-in uses Debian's ICU data
  jbyte* b = e->GetByteArrayElements(bytes, nullptr);
  US text = US::fromUTF8(icu::StringPiece((const char*)b, e->GetArrayLength(bytes)));
  e->ReleaseByteArrayElements(bytes, b, JNI_ABORT);
  Cats* cs = new Cats;
  for (int32_t start = 0, end; start < text.length(); start = end + 1) {
    if ((end = text.indexOf(u'\n', start)) < 0) end = text.length();
    Cat* c = new Cat;
    for (int32_t a = start, z; a < end; a = z + 1) {
      if ((z = text.indexOf(u'|', a)) < 0 || z > end) z = end;
      int32_t eq = a == start ? z : text.indexOf(u'=', a);
      US k(text, a, eq - a), v(text, eq + 1, z - eq - 1);
      if (a == start) c->name = c->names["name"] = k;
      else if (k == "parent") c->parentName = v;
      else if (k == "icon") c->icon = v;
      else (k.startsWith("name:") ? c->names : c->tags)[k] = v;
    }
    if (c->name.length()) cs->push_back(c);
  }
  for (Cat* c : *cs)
    if ((c->parent = find(cs, c->parentName, &Cat::name))) c->parent->kids.push_back(c);
  return e->NewObject(cCats, mCats, (jlong)(shared = cs));
}
J(jlong, GLSearchCategories, getDisposeFunction) { return 0; }
J(jobjectArray, GLSearchCategories, getTop) {
  Cats r;
  for (Cat* c : *THIS(Cats))
    if (!c->parent) r.push_back(c);
  return wraps(e, r);
}
J(jobjectArray, GLSearchCategories, getStartedWith, jobjectArray words, jobject locale) {
  Cats r;
  Strs w = strs(e, words), l = locales(e, locale);
  for (Cat* c : *THIS(Cats))
    if (holds(w, localName(c, l), 0, primary)) r.push_back(c);
  return r.empty() ? nullptr : wraps(e, r);
}
J(jobject, GLSearchCategories, findByName, jstring name) { return wrap(e, find(THIS(Cats), str(e, name), &Cat::name)); }
J(jobject, GLSearchCategories, findByIconName, jstring icon) { return wrap(e, find(THIS(Cats), str(e, icon), &Cat::icon)); }
J(jlong, GLSearchCategory, getDisposeFunction) { return 0; }
J(jobject, GLSearchCategory, localizedName, jobject locale) { return value(e, localName(THIS(Cat), locales(e, locale))); }
J(jstring, GLSearchCategory, getIconName) { return THIS(Cat)->icon.length() ? jstr(e, THIS(Cat)->icon) : nullptr; }
J(jobject, GLSearchCategory, getParent) { return wrap(e, THIS(Cat)->parent); }
J(jobjectArray, GLSearchCategory, getChilds) { return wraps(e, THIS(Cat)->kids); }
J(jobject, GLSearchCategory, getRefObject) { return setTags(e, e->NewObject(cObj, mObj, e->NewObjectArray(0, cPt, nullptr)), THIS(Cat)->tags); }
J(void, GLSearchCategory, fillObjectCategory, jobject o) { setTags(e, o, THIS(Cat)->tags); }
J(jint, GLSearchCategory, hashCode) { return hash(THIS(Cat)->name); }
J(jboolean, GLSearchCategory, nativeEquals, jobject other) { return other && THIS(Cat) == H<Cat>(e, other); }
J(jobject, GLSearch, GetSearchCategory, jobject o, jobject cats) { return wrap(e, categoryOf(H<Cats>(e, cats), obj(e, o).tags)); }
J(jobject, GLSearch, MatchedCategoryTags, jobject o, jobject cats) {
  Obj x = obj(e, o);
  Cat* c = categoryOf(H<Cats>(e, cats), x.tags);
  jobject r = c ? e->NewObject(cSparse, mSparse) : nullptr;
  for (auto& kv : c ? c->tags : Tags()) e->CallVoidMethod(r, mPut, hash(kv.first), value(e, x.tags[kv.first]));
  return r;
}

J(jobjectArray, GLSearch, SplitByWords, jstring sentence) { return array(e, cStr, words(str(e, sentence)), [e](const US& w) { return jstr(e, w); }); }
J(jlong, GLSearch, CreateCollator) { return (jlong)collator(false); }
J(jlong, GLSearch, CreateNumericCollator) { return (jlong)collator(true); }
J(void, GLSearch, DestroyCollator, jlong c) { delete (Collator*)c; }
J(jint, GLSearch, Collate, jlong c, jstring s1, jstring s2) {  // a null string comes first
  return s1 && s2 ? compare((Collator*)c, str(e, s1), str(e, s2)) : (s1 != nullptr) - (s2 != nullptr);
}
J(jlong, GLSearch, PrepareWords, jlong, jobjectArray words) { return (jlong) new Strs(strs(e, words)); }
J(void, GLSearch, DestroyWords, jlong words) { delete (Strs*)words; }
J(jobject, GLSearch, FindWords, jlong words, jstring locale, jlong c) {
  Strs l{str(e, locale)};
  for (Cat* cat : shared ? *shared : Cats()) {
    US n = localName(cat, l);
    if (holds(*(Strs*)words, n, 0, (Collator*)c)) return value(e, n);
  }
  return nullptr;
}

J(jlong, GLSearchFilter, getDisposeFunction) { return (jlong)&destroy<Filter>; }
J(jobject, GLSearchFilter, createWithQuery, jstring key, jint mask) { return e->NewObject(cFilter, mFilter, (jlong) new Filter{str(e, key), mask}); }
J(jobject, GLSearchFilter, createWithCategory, jobject category) {
  return e->NewObject(cFilter, mFilter, (jlong) new Filter{US(), 0, 0, {}, {}, {H<Cat>(e, category)}});
}
J(void, GLSearchFilter, addTagHash, jint h) { THIS(Filter)->hashes.push_back(h); }
J(void, GLSearchFilter, addTag, jstring tag) { THIS(Filter)->keys.push_back(str(e, tag)); }
J(void, GLSearchFilter, setMatchType, jint type) { THIS(Filter)->type = type; }

J(jlong, GLSearch, create) { return (jlong) new Search; }
J(jlong, GLSearch, getDisposeFunction) { return (jlong)&destroy<Search>; }
J(void, GLSearch, setCategories, jobject cats) { THIS(Search)->cats = H<Cats>(e, cats); }
J(void, GLSearch, setTiles, jlongArray tiles) {
  Search* s = THIS(Search);
  s->tiles.resize(e->GetArrayLength(tiles)), s->hasTiles = true;
  e->GetLongArrayRegion(tiles, 0, s->tiles.size(), s->tiles.data());
}
J(void, GLSearch, setLocaleSettings, jobject l) { THIS(Search)->locales = locales(e, l); }
J(void, GLSearch, setLimit, jint limit) { THIS(Search)->limit = limit; }
J(void, GLSearch, setBBox, jobject box) {
  Search* s = THIS(Search);
  s->box[0] = point(e, e->GetObjectField(box, fMin)), s->box[1] = point(e, e->GetObjectField(box, fMax)), s->hasBox = true;
}
J(void, GLSearch, setCenter, jobject pt) { THIS(Search)->center = point(e, pt), THIS(Search)->hasCenter = true; }
J(void, GLSearch, addFilter, jobject f) { THIS(Search)->filters.push_back(*H<Filter>(e, f)); }
J(void, GLSearch, setNeedEnclosingAreas, jboolean need) { THIS(Search)->enclosing = need; }
J(void, GLSearch, setObjectTypes, jint types) { THIS(Search)->types = types; }
J(jobject, GLSearch, search) { return run(e, *THIS(Search)); }
J(void, GLSearch, searchAsync, jobject callback) {
  Search* s = THIS(Search);
  int generation = s->generation;
  worker(e, callback, [s, generation](JNIEnv* e, jobject cb) {
    jobject r = run(e, *s);
    e->CallVoidMethod(cb, mOnResults, generation == s->generation ? r : nullptr);
  });
}
J(void, GLSearch, cancel) { THIS(Search)->generation++; }
J(jobjectArray, GLSearch, merge, jobject objects, jobject custom, jobject callback) {
  Search* s = THIS(Search);
  std::vector<Obj> r;
  for (jobject o : items(e, e->GetObjectField(objects, fListObjects))) r.push_back(obj(e, o));
  for (jobject x : items(e, e->CallObjectMethod(custom, mToArray))) {
    jobject at = e->CallObjectMethod(callback, mLocationOf, x);
    bool keep = at;
    for (auto& f : s->filters)
      keep = keep && (f.cats.empty() || under(H<Cat>(e, e->CallObjectMethod(callback, mCategoryOf, x)), f.cats));
    if (keep) r.push_back({x, {{point(e, at)}}, {}, 1, 0});
  }
  for (auto& o : r) o.d = s->hasCenter ? dist(s->center, o) : 0;
  return array(e, cObject, ordered(r, s->limit), same);
}

J(jobject, GLSearch, Nearest, jdouble lat, jdouble lon, jdouble maxDist, jobject list, jobject cats) {
  auto fs = filters(e, list ? e->CallObjectMethod(list, mToArray) : nullptr);
  auto v = near(e, {lon, lat}, maxDist, [&](const Obj& o) { return passesAll(fs, o, H<Cats>(e, cats), {}); });
  return v.empty() ? nullptr : v[0];
}
J(jobject, GLSearch, MapObjectNearPoint, jobject, jobject pt, jdouble maxDistance, jobject cats) {
  auto v = near(e, point(e, pt), maxDistance, [&](const Obj& o) { return categoryOf(H<Cats>(e, cats), o.tags); });
  return v.empty() ? nullptr : v[0];
}
J(jobjectArray, GLSearch, RelationsNearPoint, jobject, jobject pt, jdouble maxDistance, jobjectArray a) {
  auto fs = filters(e, a);
  auto v = near(e, point(e, pt), maxDistance, [&](const Obj& o) { return e->IsInstanceOf(o.o, cRel) && passesAll(fs, o, shared, {}); });
  return array(e, cRel, v, same);
}
J(jobject, GLSearch, LoadMergedRelationLines, jobject relation, jboolean reverse, jobject info) {
  auto held = items(e, info ? e->GetObjectField(info, fObjects) : nullptr);
  auto meets = [](P a, P b) { return a.x == b.x && a.y == b.y; };
  Line out;
  for (jobject m : items(e, e->GetObjectField(relation, fMembers))) {
    Line l = line(e, m);
    if (l.empty() || (info && std::none_of(held.begin(), held.end(), [&](jobject h) { return e->IsSameObject(h, m); }))) continue;
    if (!out.empty() && meets(l.back(), out.back()) && !meets(l[0], out.back())) std::reverse(l.begin(), l.end());
    out.insert(out.end(), l.begin() + (!out.empty() && meets(l[0], out.back())), l.end());
  }
  if (reverse) std::reverse(out.begin(), out.end());
  if (out.empty()) return nullptr;
  return setTags(e, e->NewObject(cObj, mObj, array(e, cPt, out, [e](P p) { return e->NewObject(cPt, mPt, p.x, p.y); })), obj(e, relation).tags);
}
static Strs address(JNIEnv* e, jobject o, jobject locale) {  // street, house number, city, country
  Obj x = obj(e, o);
  Strs r, l = locales(e, locale);
  for (const char* k : {"addr:street", "addr:housenumber", "addr:city", "addr:country"}) r.push_back(local(x.tags, k, l));
  return r;
}
J(jobject, GLSearch, GetAddress, jobject o, jint style, jobject locale) {
  Strs a = address(e, o, locale);
  US street = join({a[0], a[1]}, " ");
  return value(e, style == 0 ? street : style == 1 ? join({a[2], a[3]}, ", ") : style == 2 ? join({a[0], a[2]}, ", ") : join({street, a[2], a[3]}, ", "));
}
J(jobjectArray, GLSearch, LocalizedAddressNames, jobject o, jobject locale) {
  Strs a = address(e, o, locale), r;
  for (int i : {0, 2, 3})
    if (a[i].length()) r.push_back(a[i]);
  return r.empty() ? nullptr : array(e, cVal, r, [e](const US& s) { return value(e, s); });
}

// GLSearchRequest: offline and online requests run the same search on a worker thread
static std::mutex requestsLock;
static std::map<jlong, bool> requests;  // id -> cancelled, while not answered
static jlong lastRequest;
#define REQUEST(method) \
  J(jlong, GLSearchRequest, method, jstring text, jint type, jobjectArray locs, jint limit, jobject center, \
   jobjectArray categories, jobject cats, jobject callback) { \
    auto s = std::make_shared<Search>(); \
    s->cats = H<Cats>(e, cats), s->locales = strs(e, locs), s->limit = limit; \
    if ((s->hasCenter = center)) s->center = {e->GetDoubleField(center, fLon), e->GetDoubleField(center, fLat)}; \
    US query = str(e, text); \
    if (query.length()) s->filters.push_back({query, 15, type != 1}); \
    US unknown; \
    Strs names = strs(e, categories); \
    if (!names.empty()) s->filters.push_back({US(), 0}); \
    for (auto& n : names) \
      if (Cat* c = find(s->cats, n, &Cat::name)) s->filters.back().cats.push_back(c); else unknown = n; \
    std::lock_guard<std::mutex> lock(requestsLock); \
    jlong id = ++lastRequest; \
    requests[id] = false; \
    worker(e, callback, [s, unknown, id](JNIEnv* e, jobject cb) { \
      jobject r = run(e, *s); \
      std::unique_lock<std::mutex> lock(requestsLock); \
      bool cancelled = requests[id]; \
      requests.erase(id); \
      lock.unlock(); \
      if (cancelled || unknown.length()) \
        e->CallVoidMethod(cb, mOnError, e->NewObject(cErr, mErr, cancelled ? 2 : 1, \
          jstr(e, cancelled ? US("Cancelled") : US("Unknown category: ").append(unknown)))); \
      else \
        e->CallVoidMethod(cb, mOnResult, r); \
    }); \
    return id; \
  }
REQUEST(startOfflineNative)
REQUEST(startOnlineNative)  // answers from the offline maps: the online service can't be had
J(void, GLSearchRequest, cancel, jlong id) {
  std::lock_guard<std::mutex> lock(requestsLock);
  if (requests.count(id)) requests[id] = true;
}
