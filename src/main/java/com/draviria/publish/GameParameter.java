/*
 * Pairs a game parameter id with its value, and update caches that value in KiwiPreferences under
 * the id.
 */
package com.draviria.publish;

public class GameParameter
  {

    public String  gameParamId;
    public String  value;
    public int     version;
    
    public GameParameter() {
    }
    
    public GameParameter(String _id, String _value)
      {
        this.gameParamId= _id;

        this.value= _value;

      }

    public void update() 
    {
       KiwiPreferences.getInstance().cache(gameParamId, value);
    }
  }
