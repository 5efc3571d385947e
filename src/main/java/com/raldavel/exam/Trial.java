/*
 * Holds one recorded trial: named parameter groups, per-frame position and kinematics channels,
 * exam events and system events, plus frame rate, frame count and start time. The frame count is
 * derived lazily from the longest channel whenever it is zero. resample() steps through every
 * channel at a new rate, scales the frame rate, and fills m_nVCodeFrame with the source frame
 * behind each new frame. getSubTrial and append slice and join trials, carrying that map and
 * shifting event times. Until resample has run the map is empty, so kinematicFrameToVCodeFrame,
 * getSubTrial and append expect resample to have been called first.
 */
package com.raldavel.exam;

import com.raldavel.util.Arm;
import com.raldavel.util.collections.CaseInsensitiveMap;
import com.raldavel.util.collections.HashList;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

public class Trial implements Serializable
{
  private String          m_strName     = "";

  private CaseInsensitiveMap<ParameterGroup> m_hmGroupByName = new CaseInsensitiveMap<>();

  private ArrayList<PositionData> m_PositionData      = new ArrayList<>();
  /**
   * Read both by position (get(n)) and by name key (containsKey, remove), so a channel's position
   * matters to getKinematics(int), getKinematicsIndex and equalKinematics.
   */
  private HashList<Kinematics>    m_Kinematics        = new HashList<>();
  private ArrayList<ExamEvent>    m_Events            = new ArrayList<>();
  private ArrayList<SystemEvent>  m_SystemEvents      = new ArrayList<>();

  private Date   m_TrialTime               = null;
  /**
   * Zero means "not known yet"; getFrameCount then recomputes it from the channels.
   */
  private int    m_nFrameCount             = 0;
  /**
   * NaN until setFrameRate is called, so getDurationS and getFrameIdxAsTimeS give NaN results
   * before then.
   */
  private double m_fFrameRate              = Double.NaN;
  /**
   * 1.0 means the data is at its recorded rate.
   */
  private double m_fResampleFactor         = 1.0f;

  /**
   * Frame count captured at the start of the last resample call, before any channel was changed.
   */
  private int    m_nPreResampleFrameCount  = 0;
  private int[]  m_nVCodeFrame             = new int[0];   //< Tracks the resampling of the frames so we can figure out what the original frame was in the vcode data
  
  //---------------------------------------------------------------------------
  public Trial()
  {
  }

  //---------------------------------------------------------------------------
  public void setName(String name)
  {
    this.m_strName = name;
  }

  //---------------------------------------------------------------------------
  public String getName()
  {
    return m_strName;
  }

  //---------------------------------------------------------------------------
  public void setFrameCount(int frames)
  {
    m_nFrameCount = frames;
  }

  //---------------------------------------------------------------------------
  public int getFrameCount() 
  {
    // When unset, takes the longest position or kinematics channel, e.g. position lengths 500 and
    // 480 with kinematics 498 give 500. With no channels it stays 0 and is recomputed on every
    // call; setFrameCount(0) forces a fresh scan.
    if (m_nFrameCount == 0) 
    {
      for (PositionData pd : m_PositionData) 
        m_nFrameCount = Math.max(m_nFrameCount, pd.getLength());
      for (Kinematics k : m_Kinematics.getList()) 
        m_nFrameCount = Math.max(m_nFrameCount, k.getLength());
    }

    return m_nFrameCount;
  }

  //---------------------------------------------------------------------------
  public int getPreResampleFrameCount() 
  {
    return m_nPreResampleFrameCount;
  }

  //---------------------------------------------------------------------------
  public void adjustVCodeFrames(int adjustBy) 
  {
    // Shifts every mapped source frame by the same amount, e.g. -10 turns a map of [10,12,14] into
    // [0,2,4].
    for (int n = 0; n < m_nVCodeFrame.length; n++) 
      m_nVCodeFrame[n] += adjustBy;
  }
  
  //---------------------------------------------------------------------------
  public int kinematicFrameToVCodeFrame(int idx) 
  {
    // idx is a frame in the current, possibly resampled numbering; an idx outside the map,
    // including any idx while the map is still empty, throws ArrayIndexOutOfBoundsException.
    return m_nVCodeFrame[idx];
  }
  //---------------------------------------------------------------------------
  public double getDurationS() 
  {
    // Frames over frames per second, e.g. 600 frames at 120 Hz gives 5.0 s.
    return getFrameCount() / m_fFrameRate;
  }

  //---------------------------------------------------------------------------
  public void setFrameRate(double rate)
  {
    m_fFrameRate = rate;
  }

  //---------------------------------------------------------------------------
  public double getFrameRate()
  {
    return m_fFrameRate;
  }

  //---------------------------------------------------------------------------
  public double getResampleFactor()
  {
    return m_fResampleFactor;
  }

  //---------------------------------------------------------------------------
  public void addGroup(ParameterGroup g)
  {
    m_hmGroupByName.put(g.getName(), g);
  }

  //--------------------------------------------------------------------------
  public void removeGroup(String name)
  {
    m_hmGroupByName.remove(name);
  }

  //---------------------------------------------------------------------------
  public ParameterGroup[] getGroups()
  {
    Collection<ParameterGroup> groups = m_hmGroupByName.values();
    ParameterGroup[] ret = groups.toArray(new ParameterGroup[m_hmGroupByName.size()]);

    // Sorted by name with plain String ordering, so the result does not depend on the map's
    // iteration order; getGroupNames is not sorted.
    Arrays.sort(ret, Comparator.comparing(ParameterGroup::getName));

    return ret;
  }

  //---------------------------------------------------------------------------
  public String[] getGroupNames()
  {
    return m_hmGroupByName.keySet().toArray(new String[0]);
  }

  //---------------------------------------------------------------------------
  public ParameterGroup getGroup(String name)
  {
    return m_hmGroupByName.get(name);
  }

  //--------------------------------------------------------------------------
  public boolean containsGroup(String name)
  {
    return m_hmGroupByName.containsKey(name);
  }

  //---------------------------------------------------------------------------
  public void addParameter(String strGroup, Parameter p)
  {
    // Creates a group with an empty description on first use, so callers can add parameters
    // without creating the group first.
    if (!m_hmGroupByName.containsKey(strGroup))
      addGroup(new ParameterGroup(strGroup, ""));

    getGroup(strGroup).add(p);
  }

  //---------------------------------------------------------------------------
  public boolean containsParameter(String group, String param)
  {
    return m_hmGroupByName.containsKey(group) && m_hmGroupByName.get(group).contains(param);
  }

  //---------------------------------------------------------------------------
  public int getIntParam(String group, String param)
  {
    // Unlike getParameter there is no null check: a missing group ends in a NullPointerException.
    // Only the first element of the value array is returned.
    Parameter p = getGroup(group).get(param);
    return p.getIntData()[0];
  }

  //---------------------------------------------------------------------------
  public double getFloatParam(String strGroup, String param)
  {
    Parameter p = getGroup(strGroup).get(param);
    return p.getFloatData()[0];
  }

  //---------------------------------------------------------------------------
  public String[] getStringParams(String group, String param)
  {
    Parameter p = getGroup(group).get(param);
    return p.getStringData();
  }

  //---------------------------------------------------------------------------
  public Parameter getParameter(String strGroup, String param)
  {
    ParameterGroup group = getGroup(strGroup);
    // Returns null when the group is absent instead of throwing.
    return group != null ? group.get(param) : null;
  }

  //---------------------------------------------------------------------------
  public Parameter getParameter(String strGroup, Parameter.ParameterName param)
  {
    ParameterGroup group = getGroup(strGroup);
    return group != null ? group.get(param) : null;
  }

  //---------------------------------------------------------------------------
  public void addPositionData(PositionData data)
  {
    m_PositionData.add(data);
  }

  //---------------------------------------------------------------------------
  public void setPositionData(PositionData[] data)
  {
    // Copies the array into a growable list so addPositionData can still append later.
    ArrayList<PositionData> alData = new ArrayList<>(Arrays.asList(data));
    setPositionData(alData);
  }

  //---------------------------------------------------------------------------
  public void setPositionData(ArrayList<PositionData> data)
  {
    // Keeps the caller's list itself, so later changes the caller makes to it show up here.
    m_PositionData = data;
  }

  //---------------------------------------------------------------------------
  public boolean hasPositionData(String name)
  {
    for (PositionData t : m_PositionData)
    {
      // Exact, case-sensitive label match, unlike getPositionData(String) which ignores case.
      if (t.getLabel().equals(name))
        return true;
    }

    return false;
  }

  //---------------------------------------------------------------------------
  public PositionData getPositionData(int idx)
  {
    return m_PositionData.get(idx);
  }

  //---------------------------------------------------------------------------
  public PositionData getPositionData(Arm arm)
  {
    // Any arm other than RIGHT maps to the "left_hand" label; null comes back when no channel
    // carries that label.
    return getPositionData(arm.equals(Arm.RIGHT) ? "right_hand" : "left_hand");
  }

  //---------------------------------------------------------------------------
  public Point2D getPosition(Arm arm, int idx)
  {
    // idx is a frame index into the channel; a missing channel ends in a NullPointerException
    // here.
    return getPositionData(arm).getPoint(idx);
  }

  //---------------------------------------------------------------------------
  public PositionData getPositionData(String name)
  {
    for (PositionData t : m_PositionData)
    {
      if (t.getLabel().equalsIgnoreCase(name))
      {
        return t;
      }
    }

    return null;
  }

  //---------------------------------------------------------------------------
  public PositionData[] getPositionData()
  {
    return m_PositionData.toArray(new PositionData[0]);
  }

  //---------------------------------------------------------------------------
  public int getPositionDataCount()
  {
    return m_PositionData.size();
  }

  //---------------------------------------------------------------------------
  public Kinematics addKinematics(Kinematics channel)
  {
    m_Kinematics.add(channel);

    return channel;
  }

  //---------------------------------------------------------------------------
  public void setKinematics(Kinematics[] channels)
  {
    ArrayList<Kinematics> alKin = new ArrayList<>(Arrays.asList(channels));
    setKinematics(alKin);
  }

  //---------------------------------------------------------------------------
  public void setKinematics(ArrayList<Kinematics> channels)
  {
    // Copies the entries into the existing container, unlike setPositionData(ArrayList), which
    // adopts the caller's list.
    m_Kinematics.clear();
    channels.forEach(m_Kinematics::add);
  }

  //---------------------------------------------------------------------------
  public boolean containsKinematics(String name)
  {
    return getKinematics(name) != null;
  }

  //---------------------------------------------------------------------------
  public String[] getKinematicsNames()
  {
    // Labels come back sorted alphabetically, so a name's place here does not match
    // getKinematics(int); use getKinematicsIndex for that.
    String[] ret = new String[m_Kinematics.size()];

    for (int n = 0; n < ret.length; n++)
      ret[n] = m_Kinematics.get(n).getLabel();

    Arrays.sort(ret);

    return ret;
  }

  //---------------------------------------------------------------------------
  public Kinematics getKinematics(int idx)
  {
    return m_Kinematics.get(idx);
  }

  //---------------------------------------------------------------------------
  public Kinematics getKinematics(String name)
  {
    // Looks up the name key first, then falls back to the first channel whose display name matches
    // ignoring case.
    if (m_Kinematics.containsKey(name))
      return m_Kinematics.get(name);

    for (Kinematics k : m_Kinematics.getList())
    {
      if (k.getDisplayName().equalsIgnoreCase(name))
        return k;
    }
    return null;
  }

  //---------------------------------------------------------------------------
  public double[] getKinematicsValues(String name, boolean bFiltered)
  {
    Kinematics values = getKinematics(name);
    if (values == null) 
      return null;
    
    // Null when no channel matches; the filtered path passes this trial to the channel.
    return bFiltered ? values.getFilteredValues(this) : values.getValues();
  }


  //---------------------------------------------------------------------------
  public int getKinematicsIndex(String name)
  {
    // Matches only the label, ignoring case, not the display name; the count gives the channel's
    // position, or -1 when none matches.
    int ret = 0;

    for (Kinematics channel : m_Kinematics.getList())
    {
      if (name.equalsIgnoreCase(channel.getLabel()))
        return ret;

      ret += 1;
    }

    return -1;
  }

  //---------------------------------------------------------------------------
  public Kinematics[] getKinematics()
  {
    return m_Kinematics.toArray(new Kinematics[m_Kinematics.size()]);
  }

  //---------------------------------------------------------------------------
  public int getKinematicsCount()
  {
    return m_Kinematics.size();
  }

  //---------------------------------------------------------------------------
  public boolean removeKinematics(String name)
  {
    // Returns true whether or not a channel was found under that name.
    m_Kinematics.remove(name);
    return true;
}

  //---------------------------------------------------------------------------
  public void addExamEvent(ExamEvent event)
  {
    m_Events.add(event);
  }

  //---------------------------------------------------------------------------
  public void setExamEvents(ArrayList<ExamEvent> events)
  {
    // Adopts the caller's list rather than copying it.
    m_Events = events;
  }

  //---------------------------------------------------------------------------
  public ExamEvent getExamEvent(int idx)
  {
    return m_Events.get(idx);
  }

  //---------------------------------------------------------------------------
  public ExamEvent[] getExamEvents()
  {
    return m_Events.toArray(new ExamEvent[0]);
  }

  //---------------------------------------------------------------------------
  public void removeExamEvent(int idx)
  {
    m_Events.remove(idx);
  }

  //---------------------------------------------------------------------------
  public int getExamEventCount()
  {
    return m_Events.size();
  }

  //---------------------------------------------------------------------------
  public void addSystemEvent(SystemEvent event)
  {
    m_SystemEvents.add(event);
  }

  //---------------------------------------------------------------------------
  public void setSystemEvents(ArrayList<SystemEvent> events)
  {
    // Adopts the caller's list rather than copying it.
    m_SystemEvents = events;
  }

  //---------------------------------------------------------------------------
  public SystemEvent getSystemEvent(int idx)
  {
    return m_SystemEvents.get(idx);
  }

  //---------------------------------------------------------------------------
  public SystemEvent[] getSystemEvents()
  {
    return m_SystemEvents.toArray(new SystemEvent[0]);
  }

  //---------------------------------------------------------------------------
  public int getSystemEventCount()
  {
    return m_SystemEvents.size();
  }

  //---------------------------------------------------------------------------
  public void clearSystemEvents()
  {
    m_SystemEvents.clear();
  }

  //---------------------------------------------------------------------------
  public void resample(double resampleFactor)
  {
    m_fResampleFactor = resampleFactor;
    // Recorded before any data changes, so it reflects the frame count going in.
    m_nPreResampleFrameCount = getFrameCount();

    // Exact match: at factor 1.0 only the identity map [0,1,2,...] is built and the channels are
    // left untouched.
    if (m_fResampleFactor == 1.0) 
    {
      m_nVCodeFrame = new int[getFrameCount()];
      for (int n = 0; n < m_nVCodeFrame.length;n++)
          m_nVCodeFrame[n] = n;
      
      return;
    }

    // Source frames advanced per output frame, e.g. factor 0.5 gives a step of 2.
    double jumpFrames  = 1.0 / m_fResampleFactor;

    PositionData[] newPositionData = new PositionData[getPositionDataCount()];

    int totalPoints = getFrameCount();
    // Rounded up so a partial step still yields a frame, e.g. 10 frames at 0.5 gives ceil(5.0) =
    // 5.
    int newFrameCount = (int) Math.ceil(totalPoints * m_fResampleFactor);

    // Resample position data
    int idx = 0;
    // Walks an array copy of the channels while new PositionData objects are built, so the
    // originals are left as they were.
    for (PositionData t : getPositionData())
    {
      Point3D[] points = t.getPositions();
      Point3D[] newPoints = new Point3D[newFrameCount];

      newPositionData[idx] = new PositionData(t.getLabel(),t.getDescription());

      int newIdx = 0;
      // Steps a float position by jumpFrames and rounds it to the nearest source frame; with 10
      // frames at factor 0.5 this picks source frames 0, 2, 4, 6 and 8.
      for (float n = 0;n < totalPoints;n += jumpFrames)
        newPoints[newIdx++] = points[Math.round(n)];
      
// Might get an error since newIdx could be larger than newFrameCount

      newPositionData[idx++].set(newPoints);
    }

    // Swaps in the freshly built channels as a new list.
    setPositionData(newPositionData);

    // Kinematics channels are rewritten in place through set, unlike position channels, which are
    // replaced by new objects.
    for (Kinematics c : getKinematics())
    {
      double[] resampledData = new double[newFrameCount];
      double[] origData = c.getValues();

      int n = 0;
      for (float pos = 0;pos < totalPoints;pos += jumpFrames)
      {
        resampledData[n++] = origData[Math.round(pos)];
      }

      c.set(resampledData);
    }

    // Rebuilt with the same stepping, so new frame k maps to source frame round(k * jumpFrames);
    // the 10-frame, 0.5 example gives [0,2,4,6,8].
    m_nVCodeFrame = new int[newFrameCount];
    idx = 0;
    for (float n = 0;n < totalPoints;n += jumpFrames)
      m_nVCodeFrame[idx++] = Math.round(n);
    
    // Rate scales with the factor, e.g. 120 Hz at 0.5 becomes 60 Hz; the count is set explicitly
    // so getFrameCount does not rescan.
    setFrameRate(getFrameRate() * m_fResampleFactor);
    setFrameCount(newFrameCount);
  }

  //---------------------------------------------------------------------------
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Trial))
      return false;

    Trial trial = (Trial)o;

    // Compares frame rate, resample factor, groups, kinematics, position data and both event
    // lists; name, trial time, frame counts and the source frame map do not take part.
    return trial.m_fFrameRate      == m_fFrameRate &&
            trial.m_fResampleFactor == m_fResampleFactor &&
            equalGroups(trial)   &&
            equalKinematics(trial.m_Kinematics) &&
            trial.m_PositionData.equals(m_PositionData) &&
            trial.m_Events.equals(m_Events) &&
            trial.m_SystemEvents.equals(m_SystemEvents);
  }

  //---------------------------------------------------------------------------
  private boolean equalKinematics(HashList<Kinematics> kinematics)
  {
    // Position by position, so the same channels in a different order are unequal.
    if (kinematics.size() != m_Kinematics.size())
      return false;

    for (int n = 0;n < m_Kinematics.size();n++)
    {
      if (!m_Kinematics.get(n).equals(kinematics.get(n)))
        return false;
    }
            
    return true;
  }

  //---------------------------------------------------------------------------
  private boolean equalGroups(Trial trial)
  {
    // With sizes equal, finding every one of this trial's groups in the other with an equal group
    // means both hold the same names.
    if (m_hmGroupByName.size() != trial.m_hmGroupByName.size())
      return false;

    for (String name : m_hmGroupByName.keySet())
    {
      if (trial.getGroup(name) != null && trial.getGroup(name).equals(getGroup(name)))
        continue;
      return false;
    }

    return true;
  }

  //---------------------------------------------------------------------------
  public java.util.Date getTrialTime()
  {
    return m_TrialTime;
  }

  //---------------------------------------------------------------------------
  public void setTrialTime(java.util.Date dt)
  {
    m_TrialTime = dt;
  }

  //---------------------------------------------------------------------------
  public void clearTemporalData()
  {
    // Only the channel containers are replaced; groups and events stay.
    m_PositionData = new ArrayList<>();
    m_Kinematics = new HashList<>();

    // Once the POINT group exists, all five parameters below are expected in it, since
    // getParameter's result is used without a null check.
    if (!containsGroup("POINT"))
      return;

    getParameter("POINT","DATA_START").setValue(0);
    getParameter("POINT","FRAMES").setValue(0);
    getParameter("POINT","USED").setValue(0);
    getParameter("POINT","DESCRIPTIONS").setValue("");
    getParameter("POINT","LABELS").setValue("");
  }

  //---------------------------------------------------------------------------
  public double getEventTime(String eventName)
  {
    // First event whose label matches exactly; -1 when none does. Event times are in seconds.
    for (ExamEvent e : getExamEvents())
    {
      if (e.getLabel().equals(eventName))
        return e.getTime();
    }

    return -1;
  }

  //---------------------------------------------------------------------------
  public int getEventFrame(String eventName)
  {
    for (ExamEvent e : getExamEvents())
    {
      if (e.getLabel().equals(eventName))
        return convertTimeToFrame(e);
    }

    return -1;
  }

  //---------------------------------------------------------------------------
  public float getEventFrameF(String eventName)
  {
    for (ExamEvent e : getExamEvents())
    {
      if (e.getLabel().equals(eventName))
      {
        return convertTimeToFrameF(e);
      }
    }

    return -1;
  }

  //---------------------------------------------------------------------------
  public int getLastEventFrame(String eventName)
  {
    // Searches from the end, so it finds the last event with the label rather than the first.
    for (int idx = m_Events.size()-1;idx >= 0;idx--)
    {
      ExamEvent e = m_Events.get(idx);

      if (e.getLabel().equals(eventName))
        return convertTimeToFrame(e);
    }

    return -1;
  }

  //---------------------------------------------------------------------------
  public int convertTimeToFrame(final ExamEvent event)
  {
    // Milliseconds per frame come from ExamUtils; e.g. 8 ms per frame puts an event at 1.0 s on
    // frame round(1.0 / 0.008) = 125.
    double secPerFrame = ((float)ExamUtils.getMSPerFrame(this)) / 1000.0;

    return (int) Math.round(event.getTime() / secPerFrame);
  }

  //---------------------------------------------------------------------------
  public float convertTimeToFrameF(final ExamEvent event)
  {
    float secPerFrame = ((float)ExamUtils.getMSPerFrame(this)) / 1000.0f;

    // Rounds the time to whole milliseconds first, then divides by ms per frame, keeping the
    // fraction: 0.52 s at 8 ms per frame gives 520 / 8 = 65.0.
    return Math.round(1000.0*event.getTime()) / (1000.0f*secPerFrame);
  }

  //---------------------------------------------------------------------------
  public int convertTimeToFrame(final double timeInS)
  {
    double secPerFrame = ((float)ExamUtils.getMSPerFrame(this)) / 1000.0;

    return (int) Math.round(timeInS / secPerFrame);
  }

  //---------------------------------------------------------------------------
  public double[] getFrameIdxAsTimeS() 
  {
    int frameCount = getFrameCount(); 
    // Uses the stored frame rate rather than ExamUtils; at 100 Hz frame n sits at n * 0.01 s.
    double frameDuration = 1 / getFrameRate();
    double[] times = new double[frameCount];
    for(int n = 0; n < frameCount; n++) 
      times[n] = n * frameDuration;
    return times;
  }
  
  //---------------------------------------------------------------------------
  public double convertFrameToTime(int frame)
  {
    // E.g. frame 250 at 4 ms per frame gives 1.0 s.
    return frame * ExamUtils.getMSPerFrame(this) / 1000.0;
  }

  //---------------------------------------------------------------------------
  public Trial getSubTrial(int startFrame, int endFrame)
  {
    Trial subTrial = new Trial();

    // Each group goes over through its copy(), so the sub-trial holds its own group objects.
    for (ParameterGroup g : getGroups())
      subTrial.addGroup(g.copy());

    for (PositionData positionData : getPositionData())
      subTrial.addPositionData(positionData.subSection(startFrame,endFrame));

    for (Kinematics kinematics : getKinematics())
      subTrial.addKinematics(kinematics.subSection(startFrame,endFrame));

    double startTime = convertFrameToTime(startFrame);
    double endTime = convertFrameToTime(endFrame);

    // An exam event is kept when its rounded frame lies within startFrame..endFrame inclusive, and
    // its time is shifted so the sub-trial starts at zero.
    for (ExamEvent event : getExamEvents())
    {
      int eventFrame = convertTimeToFrame(event);

      if (eventFrame >= startFrame && eventFrame <= endFrame)
      {
        subTrial.addExamEvent(new ExamEvent(event.getLabel(),event.getDescription(),(float) (event.getTime()-startTime)));
      }
    }

    for (SystemEvent event : getSystemEvents())
    {
      // A system event is kept when either its start or its end time falls in the half-open range
      // [startTime, endTime).
      boolean bStartFit = event.getStartEvent().getTime() >= startTime && event.getStartEvent().getTime() < endTime;
      boolean bEndFit   = event.getEndEvent().getTime() >= startTime   && event.getEndEvent().getTime() < endTime;

      if (bStartFit || bEndFit)
      {
        SystemEvent systemEvent = new SystemEvent(event.getLabel());

        SystemEvent.Event se = event.getStartEvent();
        SystemEvent.Event ee = event.getEndEvent();

        // Both halves are marked as happened and keep their original index; only their times are
        // shifted by startTime.
        systemEvent.setStartInfo(true,se.getLabel(),se.getIndex(),se.getTime()-startTime);
        systemEvent.setEndInfo(true,ee.getLabel(),ee.getIndex(),ee.getTime()-startTime);

        subTrial.addSystemEvent(systemEvent);
      }
    }

    subTrial.m_fFrameRate = m_fFrameRate;
    subTrial.m_fResampleFactor = m_fResampleFactor;
    // Scales the sub-trial's frame span by the factor, e.g. 100 frames at 0.5 gives 50. The frame
    // count itself is left at zero, so the sub-trial derives it from its channels.
    subTrial.m_nPreResampleFrameCount = (int) Math.round((endFrame-startFrame)*m_fResampleFactor);

    // Moves the start time forward by startTime, truncated to whole milliseconds, e.g. 2.5 s adds
    // 2500 ms; m_TrialTime must already be set.
    Calendar trialTime = Calendar.getInstance();
    trialTime.setTime(m_TrialTime);
    trialTime.add(Calendar.MILLISECOND,(int) (startTime*1000));

    subTrial.m_TrialTime = trialTime.getTime();
    
    // Takes map entries startFrame up to but not including endFrame, so endFrame must not exceed
    // the map length.
    subTrial.m_nVCodeFrame = new int[endFrame-startFrame];
    System.arraycopy(this.m_nVCodeFrame, startFrame, subTrial.m_nVCodeFrame, 0, endFrame-startFrame);
    return subTrial;
  }

  //---------------------------------------------------------------------------
  public void append(final Trial trial, boolean bKinematicsOnly)
  {
    // Captured before the channels grow, since both the event time offset and the system event
    // index offset depend on this trial's original length.
    int origFrameCount = getFrameCount();
    double endTime = convertFrameToTime(origFrameCount);

    // Copy data over
    for (PositionData positions : getPositionData())
      positions.add(trial.getPositionData(positions.getLabel()));

    for (Kinematics kinematics : getKinematics())
      kinematics.add(trial.getKinematics(kinematics.getLabel()));

    // In kinematics-only mode events and the source frame map are left as they were.
    if (bKinematicsOnly)
      return;

    // Incoming event times are offset by this trial's duration so they follow its last frame.
    for (ExamEvent ee : trial.m_Events)
      addExamEvent(new ExamEvent(ee.getLabel(),ee.getDescription(),(float) (ee.getTime()+endTime)));

    for (SystemEvent se : trial.m_SystemEvents)
    {
      SystemEvent addEvent = new SystemEvent(se.getLabel());

      SystemEvent.Event start = se.getStartEvent();
      SystemEvent.Event end = se.getEndEvent();

      // Indices shift by this trial's frame count and times by its duration; each half keeps its
      // own happened flag.
      addEvent.setStartInfo(start.happened(),start.getLabel(),origFrameCount + start.getIndex(),(float) (start.getTime()+endTime));
      addEvent.setEndInfo(end.happened(),end.getLabel(),origFrameCount + end.getIndex(),(float )(end.getTime()+endTime));

      addSystemEvent(addEvent);
    }
      
    int[] newVCodeArr = new int[m_nVCodeFrame.length + trial.m_nVCodeFrame.length];
    System.arraycopy(m_nVCodeFrame, 0, newVCodeArr, 0, m_nVCodeFrame.length);
    // The other trial's map is offset by this map's last entry, e.g. [0,2,4] joined with [0,2]
    // gives [0,2,4,4,6].
    int frameAdd = m_nVCodeFrame[m_nVCodeFrame.length-1];
    for (int n = 0,m = m_nVCodeFrame.length;n<trial.m_nVCodeFrame.length;n++,m++)
      newVCodeArr[m] = trial.m_nVCodeFrame[n] + frameAdd;
    m_nVCodeFrame = newVCodeArr;
  
    // Reset so getFrameCount re-derives the length from the grown channels.
    m_nFrameCount = 0;
  }

  //---------------------------------------------------------------------------
  @Override
  public String toString()
  {
    // Reading the frame count here may trigger its lazy computation.
    return m_strName + " - " + getFrameCount();
  }
}
