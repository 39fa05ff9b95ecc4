/*
 * Chooses the entry point: with neither parent.window nor pipe.name set,
 * StandAloneJStarterUClient5 runs; otherwise EmbededJStarterUClient5 runs.
 */
package nc.uclient.starter;

public class JStarterUClient5{
    public static void main(String [] args){
        String txt = System.getProperty("parent.window");
        String pipeName = System.getProperty("pipe.name");
        
        if( txt == null && pipeName == null ){
            StandAloneJStarterUClient5.main(args);
        }else{
            EmbededJStarterUClient5.main(args);
        }
	}

}
